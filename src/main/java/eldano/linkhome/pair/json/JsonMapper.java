/*
 * Converts between JSON text and plain Java objects by reflection, using org.json. fromJson builds
 * an instance of a given class and fills those declared fields whose names appear as keys. toJson
 * writes declared fields back out, and fromJsonList applies fromJson to each object in a JSON
 * array. toList and toMap turn nested org.json values into plain lists and HashMaps for untyped
 * collection fields. toJsonArray and toJsonObject go the other way and fall back to toJson for
 * other elements, so the two directions recurse into each other; no state is kept between calls.
 */
package eldano.linkhome.pair.json;

import eldano.linkhome.model.IJsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper {

    /**
     * Recursively copies a JSON array into an ArrayList, turning nested arrays into lists and
     * nested objects into HashMaps; any other element, including org.json's JSONObject.NULL marker
     * for a JSON null, is added as get returned it.
     */
    private List toList(JSONArray array) throws JSONException {
        List result = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            result.add(value);
        }
        return result;
    }

    /**
     * Same rules as toList, applied to each key's value, so the result holds only lists, maps and
     * the leaf values org.json parsed; being a HashMap, it does not keep the key order of the JSON
     * text.
     */
    private Map<String, Object> toMap(JSONObject o) throws JSONException {
        Map<String, Object> map = new HashMap();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = o.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);

        }
        return map;
    }

    /**
     * Reverse of toList. Any element that is not Integer, Long, Float, Double, Boolean, String, List
     * or Map goes through toJson and is written as a nested object.
     */
    private JSONArray toJsonArray(List list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            // 无需转换的数据类型直接写入JSONArray
            if (value instanceof Integer ||
                    value instanceof Long ||
                    value instanceof Float ||
                    value instanceof Double ||
                    value instanceof Boolean ||
                    value instanceof String) {
                array.put(value);
            } else {
                // 嵌套数组
                if(value instanceof List){
                    array.put(toJsonArray((List<?>) value));
                }else{
                    // 嵌套map对象
                    if(value instanceof Map){
                        array.put(toJsonObject((Map<String, Object>) value));
                    }else{
                        // toJson returns a String, so it is parsed back into a nested object.
                        array.put(value == null ? null : new JSONObject(toJson(value)));
                    }
                }

            }
        }
        return array;
    }

    /**
     * Reverse of toMap, with the same element rules as toJsonArray, so beans nested in a map are
     * written through toJson.
     */
    private JSONObject toJsonObject(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for(String key: map.keySet()){
            Object value = map.get(key);

            // 无需转换的数据类型直接写入JSONObject
            if (value instanceof Integer ||
                    value instanceof Long ||
                    value instanceof Float ||
                    value instanceof Double ||
                    value instanceof Boolean ||
                    value instanceof String) {
                json.put(key, value);
            } else {
                if(value instanceof List){
                    json.put(key, toJsonArray((List<?>) value));
                }else{
                    if(value instanceof Map){
                        json.put(key, toJsonObject((Map<String, Object>) value));
                    }else{
                        // A null value leaves the key out, since org.json's put with a null value
                        // removes the key.
                        json.put(key, value == null ? null : new JSONObject(toJson(value)));
                    }
                }
            }
        }
        return json;
    }

    /**
     * Json字符串转Object
     *
     * @param json json内容
     * @param type 需要转的目标Object类型
     * @return 结果
     */
    public <T> T fromJson(String json, final Class<T> type) {
        // Needs an accessible no-argument constructor; InstantiationException,
        // IllegalAccessException and JSONException from malformed text or a value of the wrong
        // JSON kind are printed, and the method returns null instead of a partly filled bean.
        try {
            T bean = type.newInstance();
            // Only the class's own fields are mapped, static ones included; fields inherited from
            // a superclass are left untouched.
            Field[] declaredFields = type.getDeclaredFields(); // 反射获取class的属性集合
            JSONObject jsonObject = new JSONObject(json);

            // 对每个属性进行json映射
            for (Field field : declaredFields) {
                field.setAccessible(true);
                Class<?> fieldType = field.getType();
                final String name = field.getName();

                // A key absent from the JSON leaves the field at whatever value the constructor
                // gave it.
                if (!jsonObject.has(name)) { // 不存在该属性
                    continue;
                }

                // result stays null for any field type not handled below, such as long, arrays or
                // a nested bean, so those fields are never set.
                Object result = null;
                if (fieldType == String.class ||
                        fieldType == int.class ||
                        fieldType == Integer.class ||
                        fieldType == float.class ||
                        fieldType == Float.class ||
                        fieldType == double.class ||
                        fieldType == Double.class ||
                        fieldType == boolean.class ||
                        fieldType == Boolean.class) {
                    // The value is stored as JSON parsed it, a number made a float or double for
                    // such a field. If it does not fit the field, for example a fraction for an
                    // int field, field.set below throws; the error is caught and the field keeps
                    // its value.
                    result = jsonObject.get(name);
                    // Converting here lets a number of any parsed class fill these fields: 2.5
                    // parsed as a Double becomes 2.5f for a float field, which reflection would
                    // not narrow, and 3 parsed as an Integer becomes 3.0 for a Double field, which
                    // takes no Integer.
                    if (result instanceof Number && (fieldType == float.class || fieldType == Float.class)) {
                        result = ((Number) result).floatValue();
                    } else if (result instanceof Number && (fieldType == double.class || fieldType == Double.class)) {
                        result = ((Number) result).doubleValue();
                    }
                } else if (fieldType == List.class || fieldType == ArrayList.class) { // List类型处理
                    // Only parameterized List fields are filled; a raw List gives no
                    // ParameterizedType, result stays null and the field is not set.
                    Type genericType = field.getGenericType();
                    if (genericType == null) {
                        continue;
                    }
                    if (genericType instanceof ParameterizedType) { // 得到泛型参数类型
                        ParameterizedType pt = (ParameterizedType) genericType;
                        // 得到具体的参数类型(Class)
                        Class<?> clz = (Class<?>) pt.getActualTypeArguments()[0];
                        // A JSON null, or the string "null" in any letter case, skips the field
                        // and keeps its current value.
                        if (jsonObject.get(name).toString().equalsIgnoreCase("null")) {
                            continue;
                        }

                        // getJSONArray throws JSONException when the value is not an array; the
                        // catch at the end turns that into a null result for the whole call.
                        JSONArray subArray = jsonObject.getJSONArray(name);
                        List subList = new ArrayList();
                        result = subList;
                        if (subArray != null) {
                            for (int i = 0; i < subArray.length(); i++) {
                                Object sub = subArray.get(i);
                                // 无需映射对象直接写入List
                                if(sub instanceof Integer ||
                                    sub instanceof Float ||
                                    sub instanceof Double ||
                                    sub instanceof String ||
                                    sub instanceof Boolean){
                                    subList.add(sub);
                                }else{
                                    // Any other element must be a JSON object, or getJSONObject
                                    // throws and the whole call returns null; the object is turned
                                    // back into text and mapped to the List's type argument by a
                                    // recursive fromJson, whose null on failure is added as is.
                                    subList.add(fromJson(subArray.getJSONObject(i).toString(), clz));
                                }
                            }
                        }
                    }
                } else if (fieldType == Map.class || fieldType == HashMap.class || fieldType == IJsonObject.class) { // Map类型处理
                    // Only parameterized maps are filled; the value type argument decides whether
                    // each value is mapped to a bean or copied as plain data.
                    Type genericType = field.getGenericType();
                    if (genericType == null) {
                        continue;
                    }
                    if (genericType instanceof ParameterizedType) { // 得到泛型参数类型
                        ParameterizedType pt = (ParameterizedType) genericType;
                        // 得到值的参数类型(Map<K, V>中的V)
                        Type clz = pt.getActualTypeArguments()[1];
                        // a bean class; values of a java.* type such as Integer or Object stay as they are
                        if (clz instanceof Class && !((Class<?>) clz).getName().startsWith("java.")) {
                            // Example: for Map<String, Item> each value of the JSON object becomes
                            // an Item through a recursive fromJson, and a value that is not a JSON
                            // object makes that call fail, so null is stored under its key.
                            Class<?> ival = (Class<?>) clz;

                            if (jsonObject.get(name).toString().equalsIgnoreCase("null")) {
                                continue;
                            }
                            // As with lists, a value that is not a JSON object here makes the
                            // whole call return null.
                            JSONObject subObject = jsonObject.getJSONObject(name);
                            Map subMap = new HashMap();
                            result = subMap;

                            Iterator<String> keys = subObject.keys();
                            while (keys.hasNext()) {
                                final String key = keys.next();
                                subMap.put(key, fromJson(subObject.get(key).toString(), ival));
                            }
                        } else {
                            if (jsonObject.get(name).toString().equalsIgnoreCase("null")) {
                                continue;
                            }

                            // For java.* value types such as Map<String, Object>, values are kept
                            // as org.json parsed them, except that nested objects and arrays
                            // become HashMaps and ArrayLists through toMap and toList.
                            JSONObject sub = jsonObject.getJSONObject(name);
                            Map map = new HashMap();
                            result = map;
                            // 逐项递归转换嵌套对象
                            Iterator<String> keys = sub.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                Object subo = sub.get(key);

                                if (subo instanceof JSONObject) {
                                    subo = toMap((JSONObject) subo);
                                } else if (subo instanceof JSONArray) {
                                    subo = toList((JSONArray) subo);
                                }
                                map.put(key, subo);
                            }
                        }
                    }
                }

                try {
                    // Besides null, any result whose text is "null" is skipped, such as a String
                    // field value "null" or org.json's JSONObject.NULL; an empty list prints as []
                    // and is still set.
                    if (result != null && !result.toString().equalsIgnoreCase("null")) {
                        field.set(bean, result);
                    }
                } catch (Exception ex) {
                    // A value the field cannot take is only printed, and the loop goes on with the
                    // next field.
                    ex.printStackTrace();
                }
            }

            return bean;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Object转Json字符串
     *
     * @param bean 需要转的Object
     * @return json字符串
     */
    public String toJson(Object bean) {
        // A null bean gives null rather than the text "null"; a failure from field.get or org.json
        // is printed and also gives null.
        if (bean == null) return null;

        try {
            // 反射获取到该对象的属性集合
            Field[] declaredFields = bean.getClass().getDeclaredFields();

            JSONObject json = new JSONObject();

            // 遍历处理每一个属性字段
            for (Field field : declaredFields) {

                // 对private修饰的字段，默认不能直接获取，需要修改权限
                field.setAccessible(true);

                Class<?> fieldType = field.getType();
                String key = field.getName();
                Object value = null;
                // Primitive fields come back boxed, so they are never null and are always written,
                // even when zero or false.
                value = field.get(bean);

                if(value == null){
                    continue;
                }

                // Simple types are written as read and lists and maps are converted recursively;
                // any other field type, including long, arrays and nested beans, is left out of
                // the output.
                if (fieldType == String.class ||
                        fieldType == int.class ||
                        fieldType == Integer.class ||
                        fieldType == float.class ||
                        fieldType == Float.class ||
                        fieldType == double.class ||
                        fieldType == Double.class ||
                        fieldType == boolean.class ||
                        fieldType == Boolean.class) {
                } else if(fieldType == List.class || fieldType == ArrayList.class) { // List字段处理
                    value = toJsonArray((List<?>) value);
                } else if (fieldType == Map.class || fieldType == HashMap.class) { // map字段处理
                    // The map's keys must be Strings, since toJsonObject iterates them as String.
                    value = toJsonObject((Map<String, Object>) value);
                } else {
                    continue;
                }

                json.put(key, value);
            }

            return json.toString();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Json字符串转List对象
     *
     * @param json json内容
     * @param type 需要转的目标Object类型
     * @return 结果
     */
    public <T> List<T> fromJsonList(String json, final Class<T> type) throws JSONException {
        // Unlike fromJson, text that is not a JSON array throws JSONException to the caller.
        List<T> list = new ArrayList<T>();
        JSONArray subArray = new JSONArray(json);

        for (int i = 0; i < subArray.length(); i++) {
            Object sub = subArray.get(i);

            // JSON对象映射为目标类型，其余直接写入List
            if(sub instanceof JSONObject){
                // Each object is re-serialized and mapped on its own, so one that fails adds null;
                // elements that are not objects are added as parsed through an unchecked cast, so
                // the list can hold values that are not T.
                sub = fromJson(sub.toString(), type);
            }
            list.add((T) sub);
        }
        return list;
    }
}
