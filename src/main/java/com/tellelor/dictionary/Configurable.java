package com.tellelor.dictionary;

/**
 * An object set up from a configuration node.
 */
public interface Configurable {
    void config(DictionaryNode node) throws Exception;
}
