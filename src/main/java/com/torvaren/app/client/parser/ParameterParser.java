/*
 * Turns a pipe-separated parameter string into a name-to-value map and offers typed lookups on it.
 * parse wraps the map from parseToMap in ParsedParameters, whose getters return null for a missing
 * name or a value of another type. Each value is a ParameterValue tagged Empty, String or Array.
 */
package com.torvaren.app.client.parser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterParser {

    public static class ParameterValue {

        public enum ValueType {
            Empty,
            String,
            Array
        }

        private ValueType type;
        private Object value;

        public ParameterValue(ValueType type, Object value){
            this.type = type;
            this.value = value;
        }

        public Object getRawValue(){
            return value;
        }

        public String getString(){
            return (value != null && type == ValueType.String && value instanceof String) ? (String)value : null;
        }

        @SuppressWarnings("unchecked")
        public ArrayList<String> getArray(){
            return (value != null && type == ValueType.Array && value instanceof ArrayList) ? (ArrayList<String>)value : null;
        }

    }

    public static class ParsedParameters {

        private HashMap<String, ParameterValue> values;

        public ParsedParameters(HashMap<String, ParameterValue> values){
            this.values = values;
        }

        /**
         * A null map, which parseToMap returns for null or empty input, makes every lookup return
         * null.
         */
        public ParameterValue getValue(String name){
            if(values != null && values.containsKey(name)){
                return values.get(name);
            }
            return null;
        }

        /**
         * Gives null both for a missing name and for a bare name like "b"; getValue returns
         * non-null for the latter, which tells the two apart.
         */
        public String getString(String name){
            ParameterValue param = this.getValue(name);
            return (param != null ? param.getString() : null);
        }

        public ArrayList<String> getArray(String name){
            ParameterValue param = this.getValue(name);
            return (param != null ? param.getArray() : null);
        }

    }

    public static ParsedParameters parse(String source){
        return new ParsedParameters(parseToMap(source));
    }

    // Parses "name=value|name|name=[item|item]" into a map of named values
    public static HashMap<String, ParameterValue> parseToMap(String source){
        if(! TextUtils.isEmpty(source)){
            HashMap<String, ParameterValue> result = new HashMap<String, ParameterValue>();
            // Each match is one attribute: the first alternative keeps a bracketed part together
            // even when it holds pipes, the second takes a run without '|' or '['. For
            // "a=1|b|c=[x|y]" the matches are "a=1", "b" and "c=[x|y]".
            Pattern patternAttr = Pattern.compile("([^\\|]*\\[[^\\]]*\\]|[^\\|\\[]+)");
            Matcher matcherAttr = patternAttr.matcher(source.trim());
            while(matcherAttr.find()){
                String attr = matcherAttr.group(1);
                if(! TextUtils.isEmpty(attr)){
                    attr = attr.trim();
                    // Limit 2 splits only at the first '=', so "a=b=c" gives name "a" and value
                    // "b=c".
                    String[] pair = attr.split("=", 2);
                    if(pair.length > 0){
                        String name = pair[0].trim();
                        ParameterValue param = null;
                        // Attributes with a blank name, such as "=v", are dropped.
                        if(! TextUtils.isEmpty(name)){
                            if(pair.length == 1){
                                // A bare name like "b" is stored with type Empty and a null value.
                                param = new ParameterValue(ParameterValue.ValueType.Empty, null);
                            } /* attribute exists */
                            else if(pair.length == 2){
                                String val = pair[1].trim();
                                if(! TextUtils.isEmpty(val)){
                                    // Only a value that starts with '[' and ends with ']' becomes
                                    // an array; "c=[x|y]" yields the list x, y.
                                    if(val.charAt(0) == '[' && val.charAt(val.length() - 1) == ']'){
                                        ArrayList<String> array = new ArrayList<String>();
                                        String arrval = val.substring(1, val.length() - 1).trim();
                                        if(! TextUtils.isEmpty(arrval)){
                                            Pattern pattern = Pattern.compile("([^\\|]+)");
                                            Matcher matcher = pattern.matcher(arrval);
                                            while (matcher.find()) {
                                                String item = matcher.group(1).trim();
                                                // Items are trimmed and blank ones skipped, so "[x|
                                                // |y]" gives two items and "[]" an empty list.
                                                if(! TextUtils.isEmpty(item)){
                                                    array.add(item);
                                                }
                                            }
                                        }
                                        param = new ParameterValue(ParameterValue.ValueType.Array, array);
                                    }
                                    else {
                                        param = new ParameterValue(ParameterValue.ValueType.String, val);
                                    }
                                }
                                else {
                                    // "d=" stores an empty String, not Empty, so getString returns
                                    // "" for it.
                                    param = new ParameterValue(ParameterValue.ValueType.String, "");
                                }
                            }
                            // A repeated name overwrites the earlier entry, so the last occurrence
                            // wins.
                            result.put(name, param);
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

}
