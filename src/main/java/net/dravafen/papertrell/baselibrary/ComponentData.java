/*
 * Holds the app.xml component that was looked up last, in one process-wide instance.
 * setComponentData replaces all five values together, and the getters return them until the next
 * call. Before the first call every getter returns null.
 */
package net.dravafen.papertrell.baselibrary;

import org.dom4j.Node;

/**
 * The component last looked up in app.xml (one shared instance, see
 * PapyrusBaseLibraryActivity.getComponentData): its node, attributes and the parser of its file.
 */
public class ComponentData {

	private static ComponentData instance;

	private Node componentNode;
	private String templateID;
	private String instanceID;
	private String componentName;
	private XMLParser xmlParser;

	/**
	 * Synchronized so that two threads calling this at the same time still create only one
	 * instance.
	 */
	public static synchronized ComponentData getInstance() {
		if (instance == null) {
			instance = new ComponentData();
		}
		return instance;
	}

	public void setComponentData(Node componentNode, String templateID, String instanceID, String componentName, XMLParser xmlParser) {
		this.componentNode = componentNode;
		this.templateID = templateID;
		this.instanceID = instanceID;
		this.componentName = componentName;
		this.xmlParser = xmlParser;
	}

	public Node getComponentNode() {
		return componentNode;
	}

	public String getTemplateID() {
		return templateID;
	}

	public String getInstanceID() {
		return instanceID;
	}

	public String getComponentName() {
		return componentName;
	}

	public XMLParser getXmlParser() {
		return xmlParser;
	}
}
