package com.tellelor.wak.html;

import com.tellelor.wak.Action;

import java.util.Map;

/**
 * Turns the submitted value(s) of a form field (input: the request's raw parameters) into the
 * action's parameter(s) (output).
 */
public interface ParameterParser {
    void parse(Action action, Map<String, Object> input, Map<String, Object> output) throws Exception;
}
