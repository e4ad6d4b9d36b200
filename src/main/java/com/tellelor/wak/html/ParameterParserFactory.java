package com.tellelor.wak.html;

import com.tellelor.dictionary.DictionaryNode;

/**
 * A field generator whose submitted values need parsing makes the parser of a field.
 */
public interface ParameterParserFactory {
    ParameterParser createParser(DictionaryNode fieldNode) throws Exception;
}
