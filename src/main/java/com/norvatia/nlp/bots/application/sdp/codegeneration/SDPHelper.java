/*
 * Builds phrase lookup tables from a JSON configuration and later maps user phrases back to field
 * keys and ids. When the JSON has a "request" section, initialize expands every keys entry,
 * operations entry and request value label into many phrase variants (reorderings, spacing,
 * singulars, plurals, prefixed and quoted forms). These go into commonKeyMap, entityMap,
 * mulitpleMap and the shared sets that record repeated phrases; without that section, script text
 * and a Dictionary are built for "custom_types". The query methods search those same structures,
 * so initialize must run first, and all state stays mutable across calls.
 */
package com.norvatia.nlp.bots.application.sdp.codegeneration;

import com.norvatia.nlp.bots.ZiaScriptException;
import com.norvatia.nlp.bots.application.Pair;
import com.norvatia.nlp.bots.application.utils.Dictionary;
import com.norvatia.nlp.bots.application.utils.StringUtils;
import com.norvatia.nlp.bots.application.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.atteo.evo.inflector.English;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPHelper {

    private static final Logger LOGGER = Logger.getLogger(SDPHelper.class.getName());
    /**
     * Holds no entries, so every STOPKEYS test in findDynamicPossibleStrings passes.
     */
    private static final List<String> STOPKEYS = Arrays.asList();
    /**
     * Every variant findDynamicPossibleStrings has produced so far; meeting one of these again
     * marks it as repeated.
     */
    private Set<String> valuesAdded;
    /**
     * Phrases produced for more than one value or field, plus prefixed phrases; replaceKeyValue
     * consults it to decide when a phrase needs disambiguation.
     */
    private Set<String> multipleValuesAdded;
    /**
     * Phrase lists keyed "keys<name>", "ops<name>" or "<type>-<label>", all lowercased;
     * findCommonKey and findAllKeysForValue scan these lists.
     */
    private Map<String, List<String>> commonKeyMap;
    /**
     * Lowercased key name mapped to how many JSON objects in initialize listed it.
     */
    private Map<String,Integer> sameKeywords;
    /**
     * Script text appended by generateCodeforCustomTypes, two lines per custom type.
     */
    private StringBuilder customCode = new StringBuilder();
    /**
     * Entities grouped by the section they came from: one per keys or operations entry, and one
     * per request field.
     */
    private Map<BASE,List<Entity>> entityMap = new HashMap<>(); 

    /**
     * Custom type name mapped to its regex, compiled inside an atomic group.
     */
    private Map<String, Pattern> regexMap;
    private Dictionary customDictionary;
    /**
     * Field name with non-alphanumerics removed and lowercased, prefixed "keys" or "ops" for those
     * sections, mapped to the name as written with the same prefix.
     */
    private Map<String,String> fields;
    /**
     * Field names from "splkeys", as written in the JSON.
     */
    private List<String> splFields;
    /**
     * Each value can gather pairs from several types, so one phrase can point to several fields.
     */
    private Map<String, Set<Pair>> mulitpleMap; //value, pairs of <type, original key>
    private Map<String,List<String>> subEntityMap;
    /**
     * Keyed by a keys entry name with non-alphanumerics removed; initialize reads these back when
     * expanding request values.
     */
    private Map<String,List<String>> splKeyPossibleStrings;
    private Map<String,List<String>> normalKeyPossibleStrings;
    /**
     * Request labels that received the type-combined special phrases.
     */
    private List<String> splDictionaryString;
    /**
     * Every phrase generated for operations entries; findDynamicPossibleStrings refuses to pair or
     * split on these words.
     */
    private List<String> operations;
    /**
     * Request types, in normalized form, whose multi-word labels are also split into single words
     * and word runs.
     */
    private List<String> allowHalfWords;
    /**
     * Value made only of NASTIES matches mapped to a UUID token with underscores;
     * replaceInputStrings applies it and replaceOutputStrings reverses it through
     * reverseReplacerMap.
     */
    private Map<String,String> replacerMap;
    private Map<String,String> reverseReplacerMap;
    /**
     * Phrases from request fields, plus the single-word variants built when only prefixed phrases
     * go into a field's list.
     */
    private Set<String> allSingleWords;
    /**
     * Request field names exactly as written in the JSON.
     */
    private Set<String> fixedValueFields;
    /**
     * Field names from "datekeys", as written.
     */
    private Set<String> dateFields;

    /**
     * Section of the configuration an Entity was built from.
     */
    public static enum BASE{REQUEST,KEYS,OPERATIONS}

    /**
     * All collections start empty; operations is assigned through its setter.
     */
    public SDPHelper() {
        valuesAdded = new HashSet<>();
        multipleValuesAdded = new HashSet<>();
        commonKeyMap = new HashMap<>();
        sameKeywords = new HashMap<>();
        regexMap = new HashMap<>();
        customDictionary = new Dictionary();
        fields = new HashMap<>();
        splFields = new ArrayList<>();
        subEntityMap = new HashMap<>();
        splKeyPossibleStrings = new HashMap<>();
        normalKeyPossibleStrings = new HashMap<>();
        splDictionaryString = new ArrayList<>();
        setOperations(new ArrayList<>());
        mulitpleMap = new HashMap<>();
        allowHalfWords = new ArrayList<>();
        replacerMap = new HashMap<>();
        reverseReplacerMap = new HashMap<>();
        allSingleWords = new HashSet<>();
        fixedValueFields = new HashSet<>();
        dateFields = new HashSet<>();
    }

    /**
     * getOrDefault followed by put makes the first call for a value create its set.
     */
    public void addToMultipleMap(String value, String key, String originalValue){
    	Set<Pair> pairs = mulitpleMap.getOrDefault(value, new HashSet<>());
    	pairs.add(new Pair(key, originalValue));
    	mulitpleMap.put(value, pairs);
    }

    /**
     * With "request" present, "subentity", "keys" and "operations" are also read with
     * getJSONObject, which throws JSONException when a key is missing; otherwise "custom_types" is
     * required. Returns true whenever it returns normally.
     */
    public boolean initialize(JSONObject json) {
        if(json.has("halfwords"))
            allowHalfWords.addAll(Utils.jsonArrayToStringList(json.getJSONArray("halfwords")));
        if(json.has("request")){
            JSONObject request = json.getJSONObject("request");
            JSONObject subEntity = json.getJSONObject("subentity");
            Iterator<String> entity = subEntity.keys();
            while(entity.hasNext()){
                String key = entity.next();
                subEntityMap.put(key, Utils.jsonArrayToStringList(subEntity.getJSONArray(key)));
            }
            JSONObject keys = json.getJSONObject("keys");
            JSONObject operations = json.getJSONObject("operations");
            if(json.has("splkeys")){
                JSONArray arr = json.getJSONArray("splkeys");
                for(int i=0;i<arr.length();i++)
                    splFields.add(arr.getString(i));
            }
            if(json.has("datekeys")){
                JSONArray arr = json.getJSONArray("datekeys");
                for(int i=0;i<arr.length();i++)
                    dateFields.add(arr.getString(i));
            }
            // For example, a key "View-Box" stores "keysviewbox" mapped to "keysView-Box".
            Iterator<String> it = keys.keys();
            while(it.hasNext()){
                String key = it.next();
                fields.put("keys"+key.toLowerCase().replaceAll("[^a-zA-Z0-9]", ""), "keys"+key); // This is done so that we can recognize field names like view with hyphen like view-box with viewbox field
            }
            // Counts before expansion, so a name used in keys and again in a request field ends
            // with a count of 2.
            addToKeywordCount(keys.keySet());
            // The keys pass must come before the request pass because it fills
            // splKeyPossibleStrings and normalKeyPossibleStrings, which the request loop looks up
            // below.
            addToDictionary(keys, null, BASE.KEYS, false,new ArrayList<>(), false);
            it = operations.keys();
            while(it.hasNext()){
                String key = it.next();
                // Unlike the keys loop, this pattern keeps only letters, so any digits in an
                // operation name are dropped from the lookup name.
                fields.put("ops"+key.toLowerCase().replaceAll("[^a-zA-Z]", ""), "ops"+key); // This is done so that we can recognize field names like view with hyphen like view-box with viewbox field
            }
            addToKeywordCount(operations.keySet());
            // Runs before request values are expanded, so operations already holds every operation
            // phrase when findDynamicPossibleStrings tests words against it.
            addToDictionary(operations, null, BASE.OPERATIONS, false,new ArrayList<>(), false);
            it = request.keys();
            while(it.hasNext()){
                String key = it.next();
                // Request field names get no prefix; "Due-Date" stores "duedate" mapped to
                // "Due-Date".
                fields.put(key.toLowerCase().replaceAll("[^a-zA-Z0-9]", ""), key); // This is done so that we can recognize field names like vie with hyphen like view-box with viewbox field

                fixedValueFields.add(key);
                JSONObject obj = request.getJSONObject(key);
                addToKeywordCount(obj.keySet());
                if(splFields.contains(key)){
                    // The type passed down is the field name with non-alphanumerics removed, for
                    // example "Due-Date" gives "duedate". Possible strings are looked up with that
                    // same name, as the keys pass stored them, and [""] is used when none are found.
                    addToDictionary(obj, key.toLowerCase().replaceAll("[^a-zA-Z0-9]", ""), BASE.REQUEST, true, splKeyPossibleStrings.getOrDefault(key.toLowerCase().replaceAll("[^a-zA-Z0-9]", ""), Arrays.asList("")), true);
                }
                else
                    addToDictionary(obj, key.toLowerCase().replaceAll("[^a-zA-Z0-9]", ""), BASE.REQUEST, false, normalKeyPossibleStrings.getOrDefault(key.toLowerCase().replaceAll("[^a-zA-Z0-9]", ""), Arrays.asList("")), false);
            }
        }
        else{
            // Without "request" the JSON must carry "custom_types"; getJSONObject throws
            // otherwise.
            JSONObject customTypes = json.getJSONObject("custom_types");
            generateCodeforCustomTypes(customTypes);
        }
        return true;
    }

    private void generateCodeforCustomTypes(JSONObject customTypes){
    
        Iterator<String> it = customTypes.keys();
        int counter = 1;
        while(it.hasNext()){
            String key = it.next();
            JSONObject value = customTypes.getJSONObject(key);
            JSONArray names = value.getJSONArray("names");
            // A missing or blank regex adds nothing to regexMap.
            String regex = value.has("regex") ? value.getString("regex") : "";
            if(!regex.trim().isEmpty()){
                regexMap.put(key, Pattern.compile("(?>"+regex+")"));
            }
            List<String> list = Utils.jsonArrayToStringList(names);
            List<String> finalList = new ArrayList<>();
            for(String string : list){
                // Variants are built with halfwords off and an empty type.
                finalList.addAll(findDynamicPossibleStrings(string, false, ""));
            }
            customDictionary.put(finalList);
            customCode.append("! array " + key.toLowerCase() + " = "+String.join("|", finalList)+" \n");
            customCode.append("+ (@"+key.toLowerCase()+")\n- {\"from\":\"custom-keys\",\"id\":\"c"+(counter++)+"\",\"value\":\""+key+"\"}\n");
        }
    }

    /**
     * Tokens come from Utils.parse. A token wrapped in double quotes is looked up by its inner
     * text, and the replacement drops the quotes, so "\"@@\"" with replacerMap {"@@" -> "a_b"}
     * becomes a_b. Tokens are rejoined with single spaces and the result trimmed.
     */
    public String replaceInputStrings(String message){
        Set<String> keys = replacerMap.keySet();
        List<String> result = Utils.parse(message);
        for(int j=0;j<result.size();j++){
            if(result.get(j).startsWith("\"") && result.get(j).endsWith("\"")){
                if(keys.contains(result.get(j).substring(1, result.get(j).length()-1))){
                    result.set(j,replacerMap.get(result.get(j).substring(1, result.get(j).length()-1)));
                }
            }
            else if(keys.contains(result.get(j))){
                result.set(j, replacerMap.get(result.get(j)));
            }
        }
        return String.join(" ", result).trim();
    }

    /**
     * Changes the given list in place and returns that same list; quoted entries are compared as
     * they stand, quotes included.
     */
    public List<String> replaceInputStrings(List<String> matchList){
        Set<String> keys = replacerMap.keySet();
        for(int j=0;j<matchList.size();j++){
            if(keys.contains(matchList.get(j))){
                matchList.set(j,replacerMap.get(matchList.get(j)));
            }
        }
        return matchList;
    }

    /**
     * Expects the normalized lookup form such as "keysviewbox" and returns null when it is absent.
     */
    public String replaceOnlyKnownFieldName(String field){
        return fields.get(field);
    }

    /**
     * Text that is not a generated token comes back unchanged.
     */
    public String replaceOutputStrings(String message){
        return reverseReplacerMap.getOrDefault(message, message);
    }

    /**
     * Each key sequence in the table is replaced by the ASCII text it maps to.
     */
    public String replaceFancyQuotes(String text) {
        Map<String, String> replacements = new HashMap<>();
        replacements.put("\u00e2\u0080\u0098", "'");
        replacements.put("\u00e2\u0080\u0099", "'");
        replacements.put("\u00e2\u0080\u009a", "'");
        replacements.put("\u00e2\u0080\u009c", "\"");
        replacements.put("\u00e2\u0080\u009d", "\"");
        replacements.put("\u00e2\u0080\u009e", "\"");
        replacements.put("\u00e2\u0080\u00b9", "<");
        replacements.put("\u00e2\u0080\u00ba", ">");
        replacements.put("\u00c2\u00ab", "<<");
        replacements.put("\u00c2\u00bb", ">>");

        StringBuilder result = new StringBuilder(text);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String fancyQuote = entry.getKey();
            String simpleQuote = entry.getValue();
            int index = result.indexOf(fancyQuote);
            // Moving the index past the inserted text means the search resumes after it; since
            // every replacement is plain ASCII, no new match can form there.
            while(index != -1){                
	            result.replace(index, index + fancyQuote.length(), simpleQuote);
	            index += simpleQuote.length();
	            index = result.indexOf(fancyQuote, index);
            }
        }
        return result.toString();
    }

    /**
     * Turns one JSON object into phrase lists. For KEYS and OPERATIONS, each key maps to an array
     * of synonyms and yields one Entity per key. For REQUEST, each key is a value label mapped to
     * an integer id, and the whole object yields a single Entity for the field named by type.
     * Along the way it records phrases in commonKeyMap, mulitpleMap and the shared sets.
     */
    private boolean addToDictionary(JSONObject object, String type, BASE base, boolean append, List<String> appendToFront, boolean onlyAppend) {
        try{
            if(base == BASE.KEYS || base == BASE.OPERATIONS){
                Iterator<String> it = object.keys();
                while(it.hasNext()){
                    List<String> list = new ArrayList<>();
                    String key = it.next();
                    JSONArray array = object.getJSONArray(key);
                    key = key.toLowerCase();
                    // The key itself, with non-alphanumerics removed, is the first phrase.
                    list.add(key.replaceAll("[^a-zA-Z0-9]+", ""));
                    for(int i=0;i<array.length();i++){
                        String value = array.getString(i);
                        Matcher matcher = StringUtils.NASTIES.matcher(value);
                        String withSpace = value;
                        // Each NASTIES match is replaced by a space and runs of whitespace
                        // collapsed; the text is lowercased only when at least one match occurs.
                        while(matcher.find()){
                            withSpace = withSpace.replace(matcher.group(), " ").replaceAll("\\s+", " ").toLowerCase();
                        }
                        boolean valReplaced = false;
                        // A synonym made only of NASTIES matches is swapped for a UUID token. An
                        // existing token is reused, so the same text maps to one token across
                        // every section and call, and no dynamic variants are made for it.
                        if(withSpace.trim().isEmpty()){
                            valReplaced = true;
                            if(replacerMap.containsKey(value)){
                                value = replacerMap.get(value);
                            }
                            else{
                                String uuid = UUID.randomUUID().toString().replace("-", "_");
                                replacerMap.put(value,uuid);
                                reverseReplacerMap.put(uuid, value);
                                value = uuid;
                            }
                        }
                        list.add(value.toLowerCase());
                        if(!valReplaced)
                            list.addAll(findDynamicPossibleStrings(array.getString(i).toLowerCase(), false, type));
                    }
                    // Drops the empty strings that normalization or the stripped key can produce.
                    list = list.stream().filter(x -> !x.isEmpty()).collect(Collectors.toList());
                    if(splFields.contains(key))
                        splKeyPossibleStrings.put(key.replaceAll("[^a-zA-Z0-9]", ""), list);
                    else
                        normalKeyPossibleStrings.put(key.replaceAll("[^a-zA-Z0-9]", ""), list);
                    // The hyphen is kept here, so "View-Box" is stored as "keysview-box".
                    commonKeyMap.put((base == BASE.KEYS ? "keys" : "ops")+key, list);
                    Entity entity = new Entity(null, (base == BASE.KEYS ? "keys" : "ops")+key, list, null, null);
                    List<Entity> entityList = entityMap.getOrDefault(base, new ArrayList<>());
                    entityList.add(entity);
                    entityMap.put(base, entityList);
                    // Adds every phrase of the entry, synonyms and variants alike, to the
                    // operations word list.
                    if(base == BASE.OPERATIONS)
                        operations.addAll(list);
                }
            }
            else{
                boolean skipDynamic = false;
                Iterator<String> it = object.keys();
                List<String> fullList = new ArrayList<>();
                Map<String,String> key2id = new HashMap<>();
                Map<String,String> id2key = new HashMap<>();
                while(it.hasNext()){
                    List<String> list = new ArrayList<>();
                    String key = it.next();
                    // The id must be an integer; getInt throws JSONException otherwise, which the
                    // catch below turns into ZiaScriptException.
                    String value = String.valueOf(object.getInt(key));
                    Matcher matcher = StringUtils.NASTIES.matcher(key);
                    String withSpace = key;
                    while(matcher.find()){
                        withSpace = withSpace.replace(matcher.group(), " ").replaceAll("\\s+", " ").toLowerCase();
                    }
                    // A label made only of NASTIES matches is replaced by a reused or new UUID
                    // token and is not expanded dynamically.
                    if(withSpace.trim().isEmpty()){
                        if(replacerMap.containsKey(key)){
                            key = replacerMap.get(key);
                        }
                        else{
                            String uuid = UUID.randomUUID().toString().replace("-", "_");
                            replacerMap.put(key,uuid);
                            reverseReplacerMap.put(uuid, key);
                            key = uuid;
                        }
                        skipDynamic = true;
                    }
                    else if(withSpace.length() < key.length()/2){
                        if(replacerMap.containsKey(key)){
                            key = replacerMap.get(key);
                        }
                        else{
                            String uuid = UUID.randomUUID().toString().replace("-", "_");
                            replacerMap.put(key,uuid);
                            reverseReplacerMap.put(uuid, key);
                            key = uuid;
                        }
                    }

                    // Adds each quoted substring with its quotes; a label such as say "hi"
                    // contributes "hi" in quotes.
                    Pattern regex = Pattern.compile("([\"'])(.*?)\\1");
                    Matcher regexMatcher = regex.matcher(key);
                    while(regexMatcher.find()){
                        if(regexMatcher.group() != null){
                            list.add(regexMatcher.group());
                        }
                    }

                    key = key.toLowerCase();
                    // Special fields (onlyAppend) do not list the bare label or the quoted label
                    // as phrases of their own.
                    if(!onlyAppend){
                        list.add(key);
                        list.add("\""+key+"\"");
                    }
                    // Runs after the bare label was added, so the list can hold both the original
                    // and the quote-normalized spelling.
                    key = replaceFancyQuotes(key);
                    // The type here is the normalized field name, which matches only when the keys
                    // section had an entry of that name that was filed as special. Each possible
                    // string is paired with the label and with withSpace, in both orders and with
                    // quoted forms; the leading spaces are removed by the trim below.
                    if(splKeyPossibleStrings.keySet().contains(type)){
                        if(append){
                            List<String> poss = splKeyPossibleStrings.get(type);
                            for(String string : poss){
                                list.add(string+" "+key);
                                list.add(key+" "+string);
                                list.add(" \""+key+"\" "+string);
                                list.add(string+" \""+key+"\"");
                                if(!withSpace.trim().isEmpty()){
                                    list.add(string+" "+withSpace);
                                    list.add(withSpace+" "+string);
                                    list.add(" \""+withSpace+"\" "+string);
                                    list.add(string+" \""+withSpace+"\"");
                                }
                            }
                            splDictionaryString.add(key);
                        }
                    }
                    else{
                        // Blank prefixes such as the default [""] skip the prefix phrases. Prefix
                        // "status" with label "open" adds status open, status "open", "open"
                        // status, status as open, status to open, and the quoted as/to forms.
                        for(String string : appendToFront){
                            string = string.toLowerCase();
                            if(!string.trim().isEmpty()){
                                list.add(string+" "+key);
                                list.add(string+" \""+key+"\"");
                                list.add("\""+key+"\" "+string);
                                list.add(string+" as "+key);
                                list.add(string+" to "+key);
                                list.add(string+" as \""+key+"\"");
                                list.add(string+" to \""+key+"\"");
                            }
                            // These type combinations sit inside the prefix loop, so they are
                            // added once per possible string.
                            if(append){
                                if(!onlyAppend){
                                    list.add(type.toLowerCase()+" "+key);
                                    list.add(key+" "+type.toLowerCase());
                                }
                                else{
                                    list.add(type.toLowerCase()+" "+key+" "+string);
                                    list.add(string+" "+key+" "+type.toLowerCase());
                                    list.add(type.toLowerCase() + " \"" + key + "\"" );
                                    list.add(string+ " \"" + key + "\" " + type.toLowerCase());
                                    splDictionaryString.add(key);
                                }
                            }
                        }
                    }
                    // Collects combinations of each variant with each prefix in both orders, with
                    // "as", "to" and quotes; they are appended after the dynamic block, without
                    // duplicates.
                    List<String> commList = new ArrayList<>();
                    if(!skipDynamic){
                        // Half-word splitting applies only when the normalized type appears in the
                        // "halfwords" list.
                        List<String> temp = findDynamicPossibleStrings(key, getAllowHalfWords().contains(type), type);
                        // Ordinary fields take every variant as a phrase plus its prefix
                        // combinations; all combinations are also marked as repeated and mapped to
                        // this field and label.
                        if(!onlyAppend){
                            list.addAll(temp);
                            for(String string : temp){
                                for(String app : appendToFront){
                                    if(!app.trim().isEmpty() && !string.trim().isEmpty()){
                                        list.add(app+" "+string);
                                        list.add(app+" \""+string+"\"");
                                        list.add("\""+string+"\" "+app);
                                        multipleValuesAdded.add(app+" "+string);
                                        multipleValuesAdded.add(app+" \""+string+"\"");
                                        addToMultipleMap(app+" "+string, type, key);
                                        addToMultipleMap(app+" \""+string+"\"", type, key);
                                        commList.add(app+" "+string);
                                        commList.add(app+" as "+string);
                                        commList.add(app+" to "+string);
                                        commList.add(app+" \""+string+"\"");
                                        commList.add(app+" as \""+string+"\"");
                                        commList.add(app+" to \""+string+"\"");

                                        commList.add(string+" "+app);
                                        commList.add(string+" as "+app);
                                        commList.add(string+" to "+app);
                                        commList.add("\""+string+"\" "+app);
                                        commList.add(string+" \""+app+"\"");
                                        commList.add("\""+string+"\" as "+app);
                                        commList.add("\""+string+"\" to "+app);

                                        addToMultipleMap(app+" "+string, type, key);
                                        addToMultipleMap(app+" as "+string, type, key);
                                        addToMultipleMap(app+" to "+string, type, key);
                                        addToMultipleMap(app+" \""+string+"\"", type, key);
                                        addToMultipleMap(app+" as \""+string+"\"", type, key);
                                        addToMultipleMap(app+" to \""+string+"\"", type, key);

                                        addToMultipleMap(string+" "+app, type, key);
                                        addToMultipleMap(string+" as "+app, type, key);
                                        addToMultipleMap(string+" to "+app, type, key);
                                        addToMultipleMap("\""+string+"\" "+app, type, key);
                                        addToMultipleMap(string+" \""+app+"\"", type, key);
                                        addToMultipleMap("\""+string+"\" as "+app, type, key);
                                        addToMultipleMap("\""+string+"\" to "+app, type, key);
                                    }
                                }
                                multipleValuesAdded.addAll(commList);
                            }
                        }
                        else{
                            // Special fields keep bare variants out of the field's list and record
                            // them only in allSingleWords; only prefixed combinations join the
                            // list.
                            for(String string : temp){
                                allSingleWords.add(string);
                                for(String app : appendToFront){
                                    if(!app.trim().isEmpty() && !string.trim().isEmpty()){
                                        list.add(app+" "+string);
                                        list.add(app+" \""+string+"\"");
                                        list.add("\""+string+"\" "+app);
                                        multipleValuesAdded.add(app+" "+string);
                                        multipleValuesAdded.add(app+" \""+string+"\"");
                                        addToMultipleMap(app+" "+string, type, key);
                                        addToMultipleMap(app+" \""+string+"\"", type, key);

                                        commList.add(app+" "+string);
                                        commList.add(app+" as "+string);
                                        commList.add(app+" to "+string);
                                        commList.add(app+" \""+string+"\"");
                                        commList.add(app+" as \""+string+"\"");
                                        commList.add(app+" to \""+string+"\"");

                                        commList.add(string+" "+app);
                                        commList.add(string+" as "+app);
                                        commList.add(string+" to "+app);
                                        commList.add("\""+string+"\" "+app);
                                        commList.add(string+" \""+app+"\"");
                                        commList.add("\""+string+"\" as "+app);
                                        commList.add("\""+string+"\" to "+app);

                                        addToMultipleMap(app+" "+string, type, key);
                                        addToMultipleMap(app+" as "+string, type, key);
                                        addToMultipleMap(app+" to "+string, type, key);
                                        addToMultipleMap(app+" \""+string+"\"", type, key);
                                        addToMultipleMap(app+" as \""+string+"\"", type, key);
                                        addToMultipleMap(app+" to \""+string+"\"", type, key);

                                        addToMultipleMap(string+" "+app, type, key);
                                        addToMultipleMap(string+" as "+app, type, key);
                                        addToMultipleMap(string+" to "+app, type, key);
                                        addToMultipleMap("\""+string+"\" "+app, type, key);
                                        addToMultipleMap(string+" \""+app+"\"", type, key);
                                        addToMultipleMap("\""+string+"\" as "+app, type, key);
                                        addToMultipleMap("\""+string+"\" to "+app, type, key);
                                    }
                                }
                                multipleValuesAdded.addAll(commList);
                            }
                        }
                    }
                    // Trimming removes the leading spaces added in the special-field phrases.
                    list = list.stream().map(x -> x.trim()).collect(Collectors.toList());
                    fullList.addAll(list);
                    for(String string : list){
                        // Every phrase, bare or prefixed, points back to this field type and the
                        // final label in mulitpleMap.
                        addToMultipleMap(string, type,key);
                    }
                    list.addAll(commList.stream().distinct().collect(Collectors.toList()));
                    fullList.addAll(commList.stream().distinct().collect(Collectors.toList()));
                    // The entry name is "<type>-<label>", for example "status-open"; findCommonKey
                    // and replaceKeyValue split on the first hyphen to recover both parts.
                    commonKeyMap.put(type.toLowerCase()+"-"+key, list);
                    // key2id maps the final label (lowercased, possibly a token) to the id as a
                    // string; when two labels share an id, id2key keeps the later one.
                    key2id.put(key, value);
                    id2key.put(value, key);
                }
                fullList = fullList.stream().map(x -> replaceFancyQuotes(x)).collect(Collectors.toList());
                // One Entity per request field, using the normalized field name for both type
                // arguments.
                Entity entity = new Entity(type, type, fullList, key2id, id2key);
                List<Entity> entityList = entityMap.getOrDefault(base, new ArrayList<>());
                entityList.add(entity);
                entityMap.put(base, entityList);
                allSingleWords.addAll(fullList);
            }
        }
        catch(JSONException e){
            // State filled before the failure stays in place; the exception ends initialization.
            LOGGER.severe("Error initializing dictionaries and maps");
            throw new ZiaScriptException();
        }
        return true;
    }

    /**
     * Case-insensitive count: "Status" and "status" add to the same entry.
     */
    private void addToKeywordCount(Set<String> strings) {
        Iterator<String> it = strings.iterator();
        while(it.hasNext()){
            String key = it.next();
            int count = sameKeywords.getOrDefault(key.toLowerCase(),0);
            count++;
            sameKeywords.put(key.toLowerCase(), count);
        }
    }

    /**
     * Finds all possible dynamic strings for a give key/value input.
     */
    private List<String> findDynamicPossibleStrings(String data,boolean halfwords, String type){
        // Builds the lowercased text, then reorderings, spacing variants, trimmed, singular and
        // plural forms, and with halfwords also single words and word runs. Returns them without
        // duplicates. Each variant is added to valuesAdded, so a later value producing the same
        // text is marked as repeated.
        List<String> list = new ArrayList<>();
        data = data.toLowerCase();
        String original = data;
        list.add(data);
        data = data.toLowerCase();
        list.add(data);
        // Text already produced for an earlier value is marked as repeated; it is mapped to this
        // type only when a type is given and it is not a special field. The KEYS and OPERATIONS
        // passes give a null type.
        if(valuesAdded.contains(data)){
            multipleValuesAdded.add(data);
            if(!splFields.contains(type) && type != null){
                addToMultipleMap(data, type, original);
            }
        }

        // withSpace turns each NASTIES match into a space, while withoutSpace removes it; both
        // collapse runs of whitespace.
        Matcher matcher = StringUtils.NASTIES.matcher(data);
        String withSpace = data,withoutSpace = data;
        while(matcher.find()){
            withSpace = withSpace.replace(matcher.group(), " ").replaceAll("\\s+", " ").toLowerCase();
            withoutSpace = withoutSpace.replace(matcher.group(), "").replaceAll("\\s+", " ").toLowerCase();
        }
        // Text made only of NASTIES matches returns just the lowercased form, with nothing
        // recorded in valuesAdded.
        if(withSpace.trim().isEmpty())
            return list.stream().distinct().collect(Collectors.toList());
        String[] spl = withSpace.split(" ");
        // Two words are swapped: "due date" adds "date due" and "datedue".
        if(spl.length == 2){
            list.add(spl[1]+" "+spl[0]);
            list.add(spl[1]+spl[0]);
        }
        // For three words, each pair (first-second, first-third, second-third) is added in both
        // orders, spaced and joined, but only when neither word of the pair is a stopword or an
        // operation phrase.
        if(spl.length == 3){
            if(!StringUtils.STOPWORDS.contains(spl[1]) && !StringUtils.STOPWORDS.contains(spl[0]) && !operations.contains(spl[1]) && !operations.contains(spl[0])){
                list.add(spl[1]+" "+spl[0]);
                list.add(spl[1]+spl[0]);
                list.add(spl[0]+" "+spl[1]);
                list.add(spl[0]+spl[1]);
            }
            if(!StringUtils.STOPWORDS.contains(spl[2]) && !StringUtils.STOPWORDS.contains(spl[0]) && !operations.contains(spl[2]) && !operations.contains(spl[0])){
                list.add(spl[2]+" "+spl[0]);
                list.add(spl[2]+spl[0]);
                list.add(spl[0]+" "+spl[2]);
                list.add(spl[0]+spl[2]);
            }
            if(!StringUtils.STOPWORDS.contains(spl[1]) && !StringUtils.STOPWORDS.contains(spl[2]) && !operations.contains(spl[1]) && !operations.contains(spl[2])){
                list.add(spl[2]+" "+spl[1]);
                list.add(spl[2]+spl[1]);
                list.add(spl[1]+" "+spl[2]);
                list.add(spl[1]+spl[2]);
            }
        }
        if(!withoutSpace.trim().isEmpty()){
            list.add(withoutSpace);
        }
        if(!withSpace.trim().isEmpty() ){
            list.add(withSpace);
        }

        // Removes trailing characters other than letters, digits and hyphens: "open!!" gives
        // "open".
        list.add(data.replaceAll("[^a-zA-Z0-9-]+$", ""));
        list.addAll(singularize(data));
        list.addAll(singularize(withSpace));
        list.addAll(singularize(withoutSpace));

        // Plurals come from the evo-inflector English class.
        list.add(English.plural(data));
        list.add(English.plural(withoutSpace));
        list.add(English.plural(withSpace));

        // Recorded before the half-word step, so the words and runs below are tested against
        // variants of this same value as well as earlier values.
        valuesAdded.addAll(list);

        /*************** multipleValuesAdded logic starts here ********************/
        data = withSpace;
        // Runs only for multi-word text. A word not seen before, and not a stopword, operation,
        // field name or digit string, is added and recorded. A seen word that is not a stopword,
        // operation or field name is marked as repeated and mapped to this type and the original
        // text.
        if(halfwords && data.trim().contains(" ")){
            String[] split = data.trim().split(" ");
            for(int i=0;i<split.length;i++){
                if(!(list.contains(split[i]) || valuesAdded.contains(split[i])) && !StringUtils.STOPWORDS.contains(split[i]) && !STOPKEYS.contains(split[i]) && !operations.contains(split[i]) && !split[i].matches("[0-9]+") && !fields.keySet().contains(split[i]) && !fields.values().contains(split[i])){
                    //find all unique words first and then duplicates
                    list.add(split[i]);
                    valuesAdded.add(split[i]);
                }
                else if(!StringUtils.STOPWORDS.contains(split[i]) && !STOPKEYS.contains(split[i]) && (!fields.keySet().contains(split[i]) && !operations.contains(split[i]) && !fields.values().contains(split[i]))){
                    multipleValuesAdded.add(split[i]);
                    list.add(split[i]);
                    if(!splFields.contains(type)){
                        addToMultipleMap(split[i], type, original);
                    }
                }
            }
            // Builds runs starting at each word. Word w holds "split[i] " and gets split[j]
            // appended while it is unseen, with no space between. For "new due date" with i=0, w
            // becomes "new due" and then "new duedate". Once w has been seen it is marked as
            // repeated instead and stops growing.
            for(int i=0;i<split.length;i++){
                String word = split[i] + " ";
                for(int j=i+1;j<split.length;j++){
                    if(!(list.contains(word) || valuesAdded.contains(word)) && !StringUtils.STOPWORDS.contains(word) && !STOPKEYS.contains(word) && !word.matches("^[^a-zA-Z0-9 ]+$")){
                        word =  word + split[j];
                        list.add(word);
                        valuesAdded.add(word);
                    }
                    else if(!StringUtils.STOPWORDS.contains(word) && !STOPKEYS.contains(word)){
                        multipleValuesAdded.add(word);
                        list.add(word);
                        if(!splFields.contains(type)){
                            addToMultipleMap(word, type, original);
                        }
                    }
                }
            }
        }
        return list.stream().distinct().collect(Collectors.toList());
    }

    /**
     * adds a value to the list of the given key in the common key map
     */
    private void add2commonkey(String key, String value){
        // Creates the list on first use, so later values for the same key are appended to it.
        List<String> list = commonKeyMap.getOrDefault(key, new ArrayList<>());
        list.add(value);
        commonKeyMap.put(key, list);
    }

    /**
     * Returns the forms of the value with a trailing "s", "es" or "ies" removed.
     */
    private static List<String> singularize(String value){
        // All matching forms are returned: "boxes" gives "boxe" and "box", while "categories"
        // gives "categorie", "categori" and "categor".
        List<String> singularValues = new ArrayList<>();
        if(value.endsWith("s")){
            singularValues.add(value.replaceAll("s$", ""));
        }
        if(value.endsWith("es")){
            singularValues.add(value.replaceAll("es$", ""));
        }
        if(value.endsWith("ies")){
            singularValues.add(value.replaceAll("ies$", ""));
        }
        return singularValues;
    }

    public List<Entity> getEntityMap(BASE base) {
        // A section with no entities yields a new empty list that is not stored.
        return entityMap.getOrDefault(base, new ArrayList<>());
    }

    public Map<BASE, List<Entity>> getEntityMap() {
        // Returns the live map, so changes made by callers affect later lookups.
        return entityMap;
    }

    public void setEntityMap(Map<BASE, List<Entity>> entityMap) {
        this.entityMap = entityMap;
    }

    public static List<String> getStopkeys() {
        return STOPKEYS;
    }

    /**
     * Matches the entity type exactly or in normalized form, so "Due-Date" finds the entity stored
     * as "duedate". Returns the first match's key2id, or a new empty map.
     */
    private Map<String,String> getKey2ID(BASE base, String type){
        List<Entity> entities = getEntityMap(base);
        for(Entity entity : entities){
            if(entity.getType().equals(type) || entity.getType().equals(type.toLowerCase().replaceAll("[^a-zA-Z0-9]", "")))
                return entity.getKey2id();
        }
        return new HashMap<>();
    }

    /**
     * Searches in three passes and returns the first qualifying entry name. Pass one needs an
     * entry named key-value, ignoring case, whose list holds "key value". Pass two needs an entry
     * starting with key that lists value. Pass three takes any other entry listing value. With
     * hyphenExists only names containing "-" count. HashMap order decides among several
     * candidates, and value itself is returned when none is found.
     */
    private String findCommonKey(String key, String value, boolean hyphenExists){
        Iterator<String> it = commonKeyMap.keySet().iterator();
        try{
            while(it.hasNext()){
                String xkey = it.next();
                if(xkey.equalsIgnoreCase(key+"-"+value)){
                    List<String> values = commonKeyMap.get(xkey);
                    if(values.contains(key+" "+value)){
                        if(hyphenExists && xkey.contains("-"))
                            return xkey;
                        else if(!hyphenExists)
                            return xkey;
                    }
                }
            }
            it = commonKeyMap.keySet().iterator();
            while(it.hasNext()){
                String xkey = it.next();
                if(xkey.startsWith(key)){
                    List<String> values = commonKeyMap.get(xkey);
                    if(values.contains(value)){
                        if(hyphenExists && xkey.contains("-"))
                            return xkey;
                        else if(!hyphenExists)
                            return xkey;
                    }
                }
            }
            it = commonKeyMap.keySet().iterator();
            while(it.hasNext()){
                String xkey = it.next();
                if(xkey.equals(key)){
                    continue;
                }
                List<String> values = commonKeyMap.get(xkey);
                if(values.contains(value)){
                    if(hyphenExists && xkey.contains("-"))
                        return xkey;
                    else if(!hyphenExists)
                        return xkey;
                }
            }
            return value;
        }
        catch(Exception e){
            return value;
        }
    }

    /**
     * Returns null when the field or label is absent; labels are stored lowercased, so value must
     * be lowercase too.
     */
    public String replaceValueForKnownFieldAndValue(String key,String value){
        return getKey2ID(BASE.REQUEST, key).get(value);
    }
    /**
     * Returns the most significant field identifier when the value is preceded with the field name
     */
    public String replaceKeyValue(String key, String value, List<String> list){
        // First searches only request-style "<type>-<label>" entries. When nothing is found,
        // findCommonKey returns value (compared ignoring case), and the second search's result (an
        // entry name, or value itself) is returned as it stands.
        String nvalue = findCommonKey(key,value,true);
        if(nvalue.equalsIgnoreCase(value)){
            //first doesnt match with the hyphen, so try to match without hyphen
            nvalue =  findCommonKey(key,value,false);
            return nvalue;
        }
        else{
            //nvalue is like status-awaiting approval. Split and check
            String type = nvalue.split("-")[0];
            // Text after the first hyphen is the label, so "status-awaiting approval" gives type
            // "status" and label "awaiting approval".
            nvalue = nvalue.substring(nvalue.indexOf("-")+1);

            // The type is compared with special field names both as written and with
            // non-alphanumerics removed.
            if(splFields.contains(type) || splFields.stream().map(x -> x.replaceAll("[^a-zA-Z0-9]+", "")).collect(Collectors.toList()).contains(type)){
                //handle specially
                //get the particular key for the value
                String textWithoutType = "";
                // Keeps the last word of the label, in label order, that also appears in the
                // user's value. Label "high" with value "priority high" gives "high".
                String split[] = nvalue.split(" ");
                String split2[] = value.split(" ");
                for(int i=0;i<split.length;i++){
                    for(int j=0;j<split2.length;j++){
                        if(split[i].equals(split2[j])){
                            textWithoutType = split[i];
                        }
                    }
                }
                // When that word is repeated, the first key listing the whole value whose type is
                // in list decides the id, which can be null. Failing that, the id comes from the
                // given field, or the label itself is returned.
                if(multipleValuesAdded.contains(textWithoutType.trim())){
                    List<String> keys = findAllKeysForValue(value);
                    for(String string : keys){
                        String first = string.split("-")[0];
                        if(list.contains(first)){
                            return getKey2ID(BASE.REQUEST, first).get(nvalue);
                        }
                    }
                    return getKey2ID(BASE.REQUEST,key).getOrDefault(nvalue,nvalue);
                }
            }
            // A repeated label that the user did not name with its field is resolved the same way,
            // by the first matching key whose type is in list.
            if(multipleValuesAdded.contains(nvalue) && !value.contains(key)){
                List<String> keys = findAllKeysForValue(nvalue);
                for(String string : keys){
                    String first = string.split("-")[0];
                    if(list.contains(first)){
                        return getKey2ID(BASE.REQUEST, first).get(nvalue);
                    }
                }

                return getKey2ID(BASE.REQUEST,key).getOrDefault(nvalue,nvalue);
            }
            return getKey2ID(BASE.REQUEST,key).getOrDefault(nvalue,nvalue);
        }
    }

	/**
	 * Compares against request field names exactly as written.
	 */
	public boolean isFixedValueField(String field) {
    	return fixedValueFields.contains(field);
    }

	/**
	 * Exact string membership; the order follows HashMap iteration.
	 */
	public List<String> findAllKeysForValue(String value){
        List<String> keys = new ArrayList<>();
        Iterator<String> it = commonKeyMap.keySet().iterator();
        while(it.hasNext()){
            String xkey = it.next();
            List<String> values = commonKeyMap.get(xkey);
            if(values.contains(value)){
                keys.add(xkey);
            }
        }
        return keys;
    }

    /**
     * Returns the live list when present, otherwise a new empty one.
     */
    public List<String> findAllValuesForKey(String key){
        return commonKeyMap.getOrDefault(key, new ArrayList<>());
    }

    /**
     * Returns the most significant keys identifier for ops and keys when the value is standalone without the preceeded field name.
     */
    public String replaceOpsOrKeysValue(String key, String value){
        String nvalue =  findCommonKey(key, value, false);
        if(nvalue.startsWith("ops")){
            return nvalue.substring(3);
        }
        else if(nvalue.startsWith("keys")){
            return nvalue.substring(4);
        }
        return nvalue;
    }

    public Map<String, Integer> getSameKeywords() {
        return sameKeywords;
    }

    public void setSameKeywords(Map<String, Integer> sameKeywords) {
        this.sameKeywords = sameKeywords;
    }

    public Map<String, Pattern> getRegexMap() {
        return regexMap;
    }

    public void setRegexMap(Map<String, Pattern> regexMap) {
        this.regexMap = regexMap;
    }

    public StringBuilder getCustomCode() {
        return customCode;
    }

    public void setCustomCode(StringBuilder customCode) {
        this.customCode = customCode;
    }

    public Dictionary getCustomDictionary() {
        return customDictionary;
    }

    public void setCustomDictionary(Dictionary customDictionary) {
        this.customDictionary = customDictionary;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    /**
     * Non-alphanumerics are removed but case is kept, while the field keys are lowercase, so only
     * lowercase input can match. "view-box" returns "request" through "keysviewbox"; anything
     * unmatched returns null.
     */
    public String getModule(String s){
        s = s.replaceAll("[^a-zA-Z0-9]", "");
        if(fields.keySet().contains(s) || fields.keySet().contains("keys"+s))
            return "request";
        else
            return null;
    }

    public List<String> getSplFields() {
        return splFields;
    }

    public void setSplFields(List<String> splFields) {
        this.splFields = splFields;
    }

    public Map<String, List<String>> getSubEntityMap() {
        return subEntityMap;
    }

    public void setSubEntityMap(Map<String, List<String>> subEntityMap) {
        this.subEntityMap = subEntityMap;
    }

    public Map<String, List<String>> getSplKeyPossibleStrings() {
        return splKeyPossibleStrings;
    }

    public void setSplKeyPossibleStrings(Map<String, List<String>> splKeyPossibleStrings) {
        this.splKeyPossibleStrings = splKeyPossibleStrings;
    }

    public List<String> getSplDictionaryString() {
        return splDictionaryString;
    }

    public void setSplDictionaryString(List<String> splDictionaryString) {
        this.splDictionaryString = splDictionaryString;
    }

    public List<String> getOperations() {
        return operations;
    }

    /**
     * The constructor uses this setter. Replacing the list changes which words
     * findDynamicPossibleStrings refuses to pair and where addToDictionary adds operation phrases.
     */
    public void setOperations(List<String> operations) {
        this.operations = operations;
    }

    public List<String> getAllowHalfWords() {
        return allowHalfWords;
    }

    public void setAllowHalfWords(List<String> allowHalfWords) {
        this.allowHalfWords = allowHalfWords;
    }

    public Set<String> getMultipleValuesAdded() {
        return multipleValuesAdded;
    }

    public void setMultipleValuesAdded(Set<String> multipleValuesAdded) {
        this.multipleValuesAdded = multipleValuesAdded;
    }

    public Map<String, Set<Pair>> getMulitpleMap() {
        return mulitpleMap;
    }

    public void setMulitpleMap(Map<String, Set<Pair>> mulitpleMap) {
        this.mulitpleMap = mulitpleMap;
    }

    public Set<String> getValuesAdded() {
        return valuesAdded;
    }

    public void setValuesAdded(Set<String> valuesAdded) {
        this.valuesAdded = valuesAdded;
    }

	public Set<String> getAllSingleWords() {
		return allSingleWords;
	}

	public void setAllSingleWords(Set<String> allSingleWords) {
		this.allSingleWords = allSingleWords;
	}

    public Set<String> getFixedValueFields() {
        return fixedValueFields;
    }

    public void setFixedValueFields(Set<String> fixedValueFields) {
        this.fixedValueFields = fixedValueFields;
    }

    public Set<String> getDateFields() {
        return dateFields;
    }

    public void setDateFields(Set<String> dateFields) {
        this.dateFields = dateFields;
    }

	/**
	 * Compares against names from "datekeys" exactly as written.
	 */
	public boolean isDateField(String string) {
		return dateFields.contains(string);
	}

}
