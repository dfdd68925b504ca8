/*
 * Turns JSON response strings into bean objects for login, account status, coupon renewal, message
 * and channel catalog responses, reading fields from Gson trees and using org.json only to check
 * shapes. Each public entry point except parse returns null for null input. Otherwise it parses
 * the string into a JsonObject and hands it to a private helper that fills the bean, printing the
 * stack trace of any exception instead of throwing. The catalog path runs parseChannels(String),
 * then parseChannel with its per-channel helpers, and ends in mergeAdditionalBouquetSources. Every
 * method is static and nothing is shared between calls.
 */
package com.bralebex.iptv.util;

import android.util.Log;

import com.bralebex.iptv.data.bean.AccountStatus;
import com.bralebex.iptv.data.bean.AvailableChannel;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.data.bean.ChannelDetails;
import com.bralebex.iptv.data.bean.DeletedChannelEntry;
import com.bralebex.iptv.data.bean.MessagePOJO;
import com.bralebex.iptv.data.bean.Result;
import com.bralebex.iptv.data.bean.ServerResult;
import com.bralebex.iptv.data.bean.User;
import com.bralebex.iptv.data.bean.UserInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserParser {
    private static final String TAG = UserParser.class.getCanonicalName();

    /**
     * The cast on the parsed root sits outside the try, so a payload whose root is an array or
     * primitive throws ClassCastException to the caller. Only JSONException is caught, so a
     * missing required field in user_info or a channel also escapes as an unchecked exception.
     */
    public static User parse(String data) {
        JsonParser debugParser = new JsonParser();
        User user = new User();
        JsonObject object = (JsonObject) debugParser.parse(data);
        try {
            // Validates the payload as JSON; parsing below uses the Gson tree
            JSONObject dataObj = new JSONObject(data);
            parseUserInfo(object, user);
            // Channels are parsed only for users who are both authorized and active; otherwise
            // user.channels keeps whatever User starts with.
            if (!user.authorized || !user.active) {
                return user;
            }
            // This resolves to the private JsonObject overload, which reads the keyed-object form
            // of available_channels.
            user.channels = parseChannels(object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;

    }

    /**
     * Both keys are required: a missing key makes get return null, so getAsString throws
     * NullPointerException and parse fails.
     */
    private static UserInfo setUserInfo(JsonObject userInfoObj) {
        UserInfo userInfo = new UserInfo();
        userInfo.setCreatedAt(userInfoObj.get("created_at").getAsString());
        userInfo.setExpDate(userInfoObj.get("exp_date").getAsString());

        return userInfo;

    }

    /**
     * Once the input is non-null a non-null AccountStatus is always returned, even if parsing
     * stopped partway, so callers must check mStatus rather than null. The raw payload is logged
     * at error level.
     */
    public static AccountStatus parseAccountStatus(String json) {
        if (json != null) {
            Log.e(TAG, "parseAccountStatus: " + json);
            JsonParser debugParser = new JsonParser();
            AccountStatus accountStatus = new AccountStatus();
            try {
                JsonObject object = (JsonObject) debugParser.parse(json);
                parseAccountStatus(object, accountStatus);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return accountStatus;
        } else {
            return null;
        }

    }

    /**
     * Same pattern as parseAccountStatus, but only status and message are read into the
     * ServerResult.
     */
    public static ServerResult parseRenewCoupon(String json) {
        if (json != null) {
            Log.e(TAG, "parseRenewCoupon: " + json);
            JsonParser debugParser = new JsonParser();
            ServerResult result = new ServerResult();
            try {
                JsonObject object = (JsonObject) debugParser.parse(json);
                parseRenewDetails(object, result);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } else {
            return null;
        }

    }

    /**
     * channelDetails is replaced only when parseChannel returns normally, so if any required field
     * is missing the caller gets the empty ChannelDetails created here, not a partly filled one.
     */
    public static ChannelDetails parseChannels(String data) {
        if (data != null) {

            JsonParser jsonParser = new JsonParser();
            ChannelDetails channelDetails = new ChannelDetails();

            try {
                JsonObject object = (JsonObject) jsonParser.parse(data);
                channelDetails = parseChannel(object);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return channelDetails;
        } else {
            return null;
        }


    }


    /**
     * As with parseChannels, a failure inside parseMessageApi yields the freshly created empty
     * MessagePOJO.
     */
    public static MessagePOJO parseMessageResponse(String data) {
        if (data != null) {

            JsonParser jsonParser = new JsonParser();
            MessagePOJO messagePOJO = new MessagePOJO();

            try {
                JsonObject object = (JsonObject) jsonParser.parse(data);
                messagePOJO = parseMessageApi(object);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return messagePOJO;
        } else {
            return null;
        }


    }

    /**
     * user_info and its username are required; a missing or JSON-null message becomes an empty
     * string, so getMessage is never null after a successful parse.
     */
    private static MessagePOJO parseMessageApi(JsonObject jsonObject) {
        MessagePOJO messagePOJO = new MessagePOJO();
        UserInfo userInfo = new UserInfo();
        JsonObject user_info = jsonObject.get("user_info").getAsJsonObject();
        userInfo.setUsername(user_info.get("username").getAsString());
        if (user_info.has("message") && !user_info.get("message").isJsonNull()) {
            userInfo.setMessage(user_info.get("message").getAsString());
        } else {
            userInfo.setMessage("");
        }

        messagePOJO.setUserInfo(userInfo);
        return messagePOJO;
    }

    /**
     * Each key of the categories object whose value is a JSONArray contributes one Category built
     * from the array's first element only, with the key itself stored as the category type.
     */
    private static ArrayList<Category> parseCategoryData(JSONObject dataObj) {

        ArrayList<Category> categoryList = new ArrayList<>();
        try {

            JSONObject categoryObj = dataObj.getJSONObject("categories");
            boolean isFavourite = true;
            Iterator<String> keys = categoryObj.keys();
            while (keys.hasNext()) {
                String catKey = keys.next();
                System.out.println(catKey);

                if (categoryObj.get(catKey) instanceof JSONArray) {
                    JSONArray catArray = (JSONArray) categoryObj.get(catKey);
                    // An empty array makes get(0) throw JSONException, which ends the loop; the
                    // categories collected so far are still returned.
                    JSONObject catObj = (JSONObject) catArray.get(0);
                    Log.e(TAG, "instance initializer: " + catObj.toString());
                    Category cat = new Category();
                    cat.setCategoryId(catObj.getString("category_id"));
                    cat.setCategoryName(catObj.getString("category_name"));
                    cat.setCategoryType(catKey);
                    cat.setParentId(catObj.getInt("parent_id"));
                    categoryList.add(cat);
                }

                // The Favourites entry is added after the first key whether or not that key
                // produced a category. For keys "live" and "vod", both arrays, the list becomes
                // live, Favourites, vod. If categories has no keys, no Favourites entry is added.
                if (isFavourite) {
                    // Set it to false so the Favourites category is added only once
                    isFavourite = false;
                    // Append the Favourites category after the first key's entry
                    Category favCategory = new Category();
                    favCategory.setCategoryId("1234");
                    favCategory.setCategoryName("Favourites");
                    favCategory.setCategoryType("Favourites");
                    favCategory.setParentId(123);
                    categoryList.add(categoryList.size(), favCategory);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return categoryList;
    }

    /**
     * user_info and its auth field are required. For an unauthorized user the method returns
     * early, leaving name, active, the connection counts and userInfo unset.
     */
    private static void parseUserInfo(JsonObject object, User user) {

        JsonObject userInfoObj = object.getAsJsonObject("user_info");

        int authCode = userInfoObj.get("auth").getAsInt();
        // Only auth == 1 counts as authorized
        user.authorized = authCode == 1;
        if (!user.authorized) {
            return;
        }

        user.name = userInfoObj.get("username").getAsString();
        String status = userInfoObj.get("status").getAsString();
        // The comparison is exact and case-sensitive, so "active" or "Expired" both leave the user
        // inactive and parse then skips the channels.
        user.active = status.equals("Active");
        user.maxConn = userInfoObj.get("max_connections").getAsInt();
        user.activeConn = userInfoObj.get("active_cons").getAsInt();

        user.userInfo = setUserInfo(userInfoObj);

    }

    /**
     * A missing status becomes 0 and a missing message an empty string. The result block is read
     * only when status is 200, and each missing result field becomes an empty string.
     */
    private static void parseAccountStatus(JsonObject object, AccountStatus accountStatus) {
        accountStatus.mStatus = object.has("status") ? object.get("status").getAsLong() : 0L;
        accountStatus.mMessage = object.has("message") ? object.get("message").getAsString() : "";
        if (accountStatus.mStatus.longValue() == 200L) {
            JsonObject resultObj = object.has("result") ? object.getAsJsonObject("result") : null;
            if (resultObj != null) {
                Result result = new Result();
                result.mId = resultObj.has("id") ? resultObj.get("id").getAsString() : "";
                // Unlike the neighbouring fields, this one uses toString, which keeps the JSON
                // form: a string value keeps its surrounding quotes and a JSON null becomes the
                // text "null".
                result.mSubscribeAt = resultObj.has("subscribe_at") ? (resultObj.get("subscribe_at") != null ? resultObj.get("subscribe_at").toString() : "") : "";
                result.mCreatedAt = resultObj.has("created_at") ? resultObj.get("created_at").getAsString() : "";
                result.mExpDate = resultObj.has("exp_date") ? resultObj.get("exp_date").getAsString() : "";
                result.mIsTrial = resultObj.has("is_trial") ? resultObj.get("is_trial").getAsString() : "";
                result.mMaxConnections = resultObj.has("max_connections") ? resultObj.get("max_connections").getAsString() : "";
                result.mStatus = resultObj.has("status") ? resultObj.get("status").getAsString() : "";
                // Same toString handling as subscribe_at, so quotes and the text "null" can appear
                // in mExpireAt.
                result.mExpireAt = resultObj.has("expire_at") ? (resultObj.get("expire_at") != null ? resultObj.get("expire_at").toString() : "") : "";
                result.mCurrentDate = resultObj.has("current_date") ? resultObj.get("current_date").getAsString() : "";

                accountStatus.mResult = result;
            }

        }

    }

    private static void parseRenewDetails(JsonObject object, ServerResult result) {
        result.mStatus = object.has("status") ? object.get("status").getAsLong() : 0L;
        result.mMessage = object.has("message") ? object.get("message").getAsString() : "";

    }

    /**
     * Top-level sync fields are copied only when present and non-null, so absent ones keep
     * ChannelDetails' own defaults.
     */
    private static ChannelDetails parseChannel(JsonObject object) {
        ChannelDetails channelDetails = new ChannelDetails();
        List<AvailableChannel> availableChannels = new ArrayList<>();
        channelDetails.setStatus(object.has("status") ? object.get("status").getAsInt() : 0);
        if (object.has("last_updated_time") && !object.get("last_updated_time").isJsonNull()) {
            channelDetails.setLastUpdatedTime(object.get("last_updated_time").getAsString());
        }
        if (object.has("has_changes") && !object.get("has_changes").isJsonNull()) {
            channelDetails.setHasChanges(parseBooleanField(object.get("has_changes")));
        }
        if (object.has("message") && !object.get("message").isJsonNull()) {
            channelDetails.setMessage(object.get("message").getAsString());
        }
        if (object.has("sync_mode") && !object.get("sync_mode").isJsonNull()) {
            channelDetails.setSyncMode(object.get("sync_mode").getAsString());
        }
        if (object.has("catalog_version") && !object.get("catalog_version").isJsonNull()) {
            channelDetails.setCatalogVersion(object.get("catalog_version").getAsLong());
        }
        if (object.has("deleted_channels") && object.get("deleted_channels").isJsonArray()) {
            JsonArray deletedArray = object.getAsJsonArray("deleted_channels");
            List<DeletedChannelEntry> deletedList = new ArrayList<>();
            for (int d = 0; d < deletedArray.size(); d++) {
                JsonObject dj = deletedArray.get(d).getAsJsonObject();
                // Deleted entries without a stream_id are dropped, since parseDeletedChannel
                // requires that key.
                if (dj.has("stream_id")) {
                    deletedList.add(parseDeletedChannel(dj));
                }
            }
            channelDetails.setDeletedChannels(deletedList);
        }
        // A missing or non-array available_channels becomes an empty array, so the loop is skipped
        // but mergeAdditionalBouquetSources can still add bouquet entries.
        JsonArray jsonArray = (object.has("available_channels") && object.get("available_channels").isJsonArray()) ? object.getAsJsonArray("available_channels") : new JsonArray();


        for (int j = 0; j < jsonArray.size(); j++) {
            AvailableChannel availableChannel = new AvailableChannel();
            JsonObject categoryJson = jsonArray.get(j).getAsJsonObject();
            // category_id, is_modified and category_name are required for every category; a
            // missing one throws and discards the whole catalog parse.
            availableChannel.setCategoryId(categoryJson.get("category_id").getAsString());
            availableChannel.setIsModified(categoryJson.get("is_modified").getAsInt());
            availableChannel.setCategoryName(categoryJson.get("category_name").getAsString());
            if (categoryJson.has("is_deleted") && !categoryJson.get("is_deleted").isJsonNull()) {
                availableChannel.setIsCategoryDeleted(categoryJson.get("is_deleted").getAsInt());
            }
            if (categoryJson.has("updated_at") && !categoryJson.get("updated_at").isJsonNull()) {
                availableChannel.setUpdatedAt(categoryJson.get("updated_at").getAsString());
            }
            if (categoryJson.has("channels") && categoryJson.get("channels").isJsonArray()) {
                JsonArray channels = categoryJson.get("channels").getAsJsonArray();
                List<Channel> channelList = new ArrayList<>();

                for (int k = 0; k < channels.size(); k++) {
                    JsonObject chanJson = channels.get(k).getAsJsonObject();
                    Channel channel = new Channel();
                    // name, stream_type, type_name, stream_id and stream_icon are likewise
                    // required on every channel.
                    channel.setName(chanJson.get("name").getAsString());
                    channel.setStreamType(chanJson.get("stream_type").getAsString());
                    channel.setTypeName(chanJson.get("type_name").getAsString());
                    channel.setStreamId(chanJson.get("stream_id").getAsString());
                    channel.setStreamIcon(chanJson.get("stream_icon").getAsString());
                    ChannelTimeshiftUtil.applyFromJson(channel, chanJson);
                    if (chanJson.has("num") && !chanJson.get("num").isJsonNull()) {
                        channel.setNum(chanJson.get("num").getAsString());
                    }
                    // The category name always comes from the enclosing category, even when the
                    // channel carries its own category_id.
                    channel.setCategoryName(categoryJson.get("category_name").getAsString());
                    // A channel's own category_id takes precedence over the enclosing category's
                    // id.
                    if (chanJson.has("category_id") && !chanJson.get("category_id").isJsonNull()) {
                        channel.setCategoryId(chanJson.get("category_id").getAsString());
                    } else {
                        channel.setCategoryId(categoryJson.get("category_id").getAsString());
                    }
                    // A missing live key defaults to "1".
                    channel.setLive(chanJson.has("live") ? chanJson.get("live").getAsString() : "1");

                    // parentId follows bouquet_id when present, otherwise the enclosing category.
                    // A channel with bouquet_id "7" inside category "3" gets parent "7"; without
                    // bouquet_id it gets "3".
                    if (chanJson.has("bouquet_id") && !chanJson.get("bouquet_id").isJsonNull()) {
                        channel.setBouquetId(chanJson.get("bouquet_id").getAsString());
                        channel.setParentId(channel.getBouquetId());
                    } else {
                        channel.setParentId(categoryJson.get("category_id").getAsString());
                    }
                    if (chanJson.has("bouquet_name") && !chanJson.get("bouquet_name").isJsonNull()) {
                        channel.setBouquetName(chanJson.get("bouquet_name").getAsString());
                    }
                    if (chanJson.has("updated_at") && !chanJson.get("updated_at").isJsonNull()) {
                        channel.setChannelUpdatedAt(chanJson.get("updated_at").getAsString());
                    }
                    if (chanJson.has("is_deleted") && !chanJson.get("is_deleted").isJsonNull()) {
                        channel.setSyncMarkedDeleted(chanJson.get("is_deleted").getAsInt());
                    }
                    applyBouquetOrderFromJson(channel, chanJson);

                    // Favourite state is not read from the server; every parsed channel starts as
                    // "0".
                    channel.setFavorite("0");

                    channelList.add(channel);
                }
                availableChannel.setChannels(channelList);
                availableChannels.add(availableChannel);

            } else {
                // Categories without a channels array are still listed, with an empty channel
                // list.
                availableChannel.setChannels(new ArrayList<>());
                availableChannels.add(availableChannel);
            }

        }
        // Merging runs after all categories are built, so bouquets already present in
        // available_channels are not duplicated.
        mergeAdditionalBouquetSources(object, availableChannels);
        channelDetails.setAvailableChannels(availableChannels);

        return channelDetails;
    }

    /**
     * Adds an empty entry for every bouquet listed under the other bouquet keys whose
     * {@code category_id} is not in the list yet.
     */
    private static void mergeAdditionalBouquetSources(JsonObject root, List<AvailableChannel> target) {
        if (root == null || target == null) {
            return;
        }
        // Keys are scanned in this order. target grows as stubs are added, so a category_id seen
        // under an earlier key, or repeated within one array, is added only once.
        String[] arrayKeys = {"bouquets", "bouquet_list", "available_bouquets"};
        for (String key : arrayKeys) {
            if (!root.has(key) || !root.get(key).isJsonArray()) {
                continue;
            }
            JsonArray arr = root.getAsJsonArray(key);
            for (int i = 0; i < arr.size(); i++) {
                if (!arr.get(i).isJsonObject()) {
                    continue;
                }
                JsonObject bo = arr.get(i).getAsJsonObject();
                if (!bo.has("category_id")) {
                    continue;
                }
                String catId = bo.get("category_id").getAsString();
                boolean exists = false;
                // Linear scan over target for each bouquet, so the cost grows with categories
                // times bouquets.
                for (AvailableChannel a : target) {
                    if (catId.equals(a.getCategoryId())) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    continue;
                }
                AvailableChannel stub = new AvailableChannel();
                stub.setCategoryId(catId);
                // A bouquet without category_name is named after its id.
                String name = bo.has("category_name") ? bo.get("category_name").getAsString() : catId;
                stub.setCategoryName(name);
                stub.setIsModified(bo.has("is_modified") ? bo.get("is_modified").getAsInt() : 0);
                if (bo.has("is_deleted") && !bo.get("is_deleted").isJsonNull()) {
                    stub.setIsCategoryDeleted(bo.get("is_deleted").getAsInt());
                }
                stub.setChannels(new ArrayList<>());
                target.add(stub);
            }
        }
    }

    /**
     * Uses the first non-negative integer found among the known order keys as the channel's
     * bouquet order.
     */
    private static void applyBouquetOrderFromJson(Channel channel, JsonObject chanJson) {
        // Keys are tried in this priority order. For {"sort_order": -1, "position": 4}, sort_order
        // is skipped as negative and position gives an order of 4.
        String[] candidates = {"bouquet_order", "channel_order", "sort_order", "list_position", "position", "order"};
        for (String key : candidates) {
            if (chanJson.has(key) && !chanJson.get(key).isJsonNull()) {
                try {
                    int o = chanJson.get(key).getAsInt();
                    if (o >= 0) {
                        channel.setBouquetOrder(o);
                        channel.setBouquetOrderFromApi(true);
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Accepts JSON booleans, numbers (non-zero is true), and the strings "1" and "true".
     */
    private static boolean parseBooleanField(JsonElement el) {
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            return false;
        }
        if (el.getAsJsonPrimitive().isBoolean()) {
            return el.getAsBoolean();
        }
        if (el.getAsJsonPrimitive().isNumber()) {
            // A numeric value goes through getAsInt, so 2 or -1 is true and 0 is false.
            return el.getAsInt() != 0;
        }
        String s = el.getAsString();
        // Only "1" and "true" in any letter case count as true; "0", "yes" or an empty string give
        // false.
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /**
     * stream_id is required; parseChannel checks for it before calling. The other fields stay
     * unset when absent or null.
     */
    private static DeletedChannelEntry parseDeletedChannel(JsonObject dc) {
        DeletedChannelEntry e = new DeletedChannelEntry();
        e.setStreamId(dc.get("stream_id").getAsString());
        if (dc.has("category_id") && !dc.get("category_id").isJsonNull()) {
            e.setCategoryId(dc.get("category_id").getAsString());
        }
        if (dc.has("updated_at") && !dc.get("updated_at").isJsonNull()) {
            e.setUpdatedAt(dc.get("updated_at").getAsString());
        }
        return e;
    }

    /**
     * Returns an empty list when available_channels is absent. Channels get 1-based index values
     * in the order Gson's JsonObject iterates its entries, which follows the payload.
     */
    private static ArrayList<Channel> parseChannels(JsonObject dataObj) {
        ArrayList<Channel> channels = new ArrayList<>();

        JsonElement channelsElm = dataObj.get("available_channels");
        if (channelsElm == null) {
            return channels;
        }
        try {
            // The element is re-serialized and read by org.json only to learn whether it is an
            // object or an array; the values themselves are read from the Gson tree.
            JSONTokener token = new JSONTokener(channelsElm.toString());
            Object val = token.nextValue();
            // Only the object form (keyed by id) is read; arrays yield an empty list
            if (val instanceof JSONObject) {
                JsonObject obj = dataObj.getAsJsonObject("available_channels");
                Iterator<Map.Entry<String, JsonElement>> iter = obj.entrySet().iterator();
                int index = 1;
                while (iter.hasNext()) {
                    Map.Entry<String, JsonElement> entry = iter.next();
                    // Every value under available_channels must be an object, or this cast throws
                    // ClassCastException.
                    JsonObject channelObj = (JsonObject) entry.getValue();
                    Channel channel = new Channel();
                    channel.name = channelObj.get("name").getAsString();
                    channel.thumbUrl = channelObj.get("stream_icon").getAsString();
                    // stream_id is read as an int, so a non-numeric id throws
                    // NumberFormatException. That is not a JSONException, so it passes the catch
                    // below and leaves parse.
                    channel.streamId = channelObj.get("stream_id").getAsInt();
                    channel.index = index;
                    channels.add(channel);
                    index++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channels;
    }

}
