package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;

/**
 * An object that describes the parameters it reads.
 */
public interface ParameterConfigurable {
    DictionaryNode getParameterDefinition();
}
