/*
 * Bundles a type, a name, a Dictionary and two string-to-string maps, named key2id and id2key,
 * into one record with getters and setters. The two constructors differ only in where the
 * Dictionary comes from: one is handed a ready Dictionary, and the other builds one from a List.
 * Both maps are kept by reference.
 */
package com.norvatia.nlp.bots.application.sdp.codegeneration;

import com.norvatia.nlp.bots.application.utils.Dictionary;

import java.util.List;
import java.util.Map;

public class Entity {
	private String type;
	private String name;
	private Dictionary dictionary;
	private Map<String, String> key2id;
	private Map<String, String> id2key;

	public Entity(String type, String name, Dictionary dictionary, Map<String, String> key2id,
			Map<String, String> id2key) {
		super();
		setType(type);
		this.name = name;
		this.dictionary = dictionary;
		// The caller's map objects are stored as they are, so later changes the caller makes to
		// them show through this entity.
		this.key2id = key2id;
		this.id2key = id2key;
	}

	public Entity(String type, String name, List<String> list, Map<String, String> key2id,
			Map<String, String> id2key) {
		super();
		setType(type);
		this.name = name;
		// Unlike the other constructor, a new Dictionary is created here and filled from the list.
		this.dictionary = new Dictionary();
		this.dictionary.put(list);
		this.key2id = key2id;
		this.id2key = id2key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public Map<String, String> getKey2id() {
		return key2id;
	}

	public void setKey2id(Map<String, String> key2id) {
		this.key2id = key2id;
	}

	public Map<String, String> getId2key() {
		return id2key;
	}

	public void setId2key(Map<String, String> id2key) {
		this.id2key = id2key;
	}

	@Override
	public String toString() {
		// The type is not included in this text.
		return "Entity [name=" + name + ", dictionary=" + dictionary + ", key2id=" + key2id + ", id2key=" + id2key
				+ "]";
	}

}
