/*
 * Runs a list of event processors once per session. ProcessorClass names an EventProcessor
 * subclass. fillParameter builds and configures one instance of that class for each ProcessorList
 * entry. processSession then calls each instance in turn, and each one logs its own errors and
 * moves its stored cutoff time forward.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;

import java.util.LinkedList;
import java.util.List;

public class EventProcessThread extends ManageableThread {

	protected Class<EventProcessor> eventProcessorClass;
	
	protected List<EventProcessor> eventProcessors;
	
	public EventProcessThread() {
	}
	
	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode nd = new DictionaryNode();
		nd.addChild(createParameterDefinition("ProcessorClass", "Text", "", createTextParameterDefinition(1024, null)));
		try {
			// eventProcessorClass stays null until fillParameter runs, so before then this call
			// throws, the exception is printed, and only ProcessorClass is returned, without the
			// base class's parameters.
			EventProcessor eventProcessor = createEventProcessor();
			if (eventProcessor != null) {
				nd.addChild(createParameterDefinition("ProcessorList", "GroupList", "", eventProcessor.getParameterDefinition()));
				nd.children.addAll(super.getParameterDefinition().getChildList());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return nd;
	}
	
	@Override
	public void fillParameter() throws Exception {
		super.fillParameter();
		this.eventProcessorClass = getManager().findClass(loadMandatory("ProcessorClass"), EventProcessor.class);
		// The list is built separately and assigned in one step, so a failure partway through
		// leaves the previous processors in place.
		List<EventProcessor> localEventProcessors = new LinkedList<>();
		DictionaryNode nd = this.getParameterList().getChild("ProcessorList");
		if (nd != null) {
			for (DictionaryNode eventProcessorNode : nd.getChildList()) {
				EventProcessor eventProcessor = createEventProcessor();
				eventProcessor.config(eventProcessorNode);
				localEventProcessors.add(eventProcessor);
			}
		}
		this.eventProcessors = localEventProcessors;
	}
	
	protected EventProcessor createEventProcessor() throws Exception {
		return this.eventProcessorClass.newInstance();
	}
	
	@Override
	protected void processSession() throws Exception {
		// EventProcessor.execute catches and logs its own exceptions, so a failing processor does
		// not stop the ones after it.
		for (EventProcessor eventProcessor : this.eventProcessors) {
			eventProcessor.execute(this);
		}
	}
}
