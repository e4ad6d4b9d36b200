/*
 * Runs a configured JavaScript text once per session on a managed thread. The "Script" parameter
 * is declared in the definition, loaded as mandatory in fillParameter, and then handed to
 * Action.interpret with a fresh engine on each processSession call.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.wak.Action;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

@SuppressWarnings("javadoc")
public class JavaCommander extends ManageableThread {

	protected String script;

	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode nd = new DictionaryNode();
		nd.addChild(createParameterDefinition("Script", "TextArea", "Script to execute each session.", createTextParameterDefinition(65536, null)));
		// The Script entry comes first, followed by the parent's parameter definitions.
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}

	@Override
	public void fillParameter() throws Exception {
		script = loadMandatory("Script");
		super.fillParameter();
	}

	public void processSession() throws Exception {
		logMonitor("Start executing script");

		// create the script engine
		ScriptEngine interpreter = new ScriptEngineManager().getEngineByExtension("js");
		// A new engine each session keeps script globals from carrying into the next run. The
		// script reaches this thread through the name thread.
		interpreter.put("thread", this);

		Action.interpret(interpreter, script);

		logMonitor("Executing script completed");
	}

}
