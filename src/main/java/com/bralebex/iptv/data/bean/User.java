/*
 * Plain holder for a login result: flags, connection counts, name, channels and user info.
 */
package com.bralebex.iptv.data.bean;

import java.util.ArrayList;

public class User {
    public boolean authorized;
    public boolean active;
    public int maxConn;
    public int activeConn;
    public String name;
    public ArrayList<Channel> channels;
    public UserInfo userInfo;
}
