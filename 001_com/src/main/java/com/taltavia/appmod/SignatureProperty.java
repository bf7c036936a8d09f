/*
 * Models one named text property and writes it into a DOM tree as a child element whose tag is the
 * property name and whose text is the value. The constants are property names that callers can
 * pass as the name.
 */
package com.taltavia.appmod;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureProperty {
	public static final String MEANING_CODE = "MeaningCode";
	public static final String ON_BEHALF_OF = "OnBehalfOf";
	public static final String LITE_LOGIN_TYPE = "LiteLoginType";
	public static final String AFM_SAFETOUCH = "AFMSafeTouch";
	public static final String AUX_AUTH = "AuxAuth";
	public static final String XSL_URI = "xsl_uri";		
	public static final String SSA_HASH ="ssa-hash";
	public static final String SSA_HASH_2 ="ssa-hash-2";
	public static final String SSA_CSA_ASP_KEY = "csa-asp-key";
	public static final String SSA_CSA_SID = "csa-sid";
	protected String name;
	protected String value;
	
	public SignatureProperty(String name,String value){
		this.name = name;
		this.value = value;
	}
	
	/**
	 * The new element is created through the parent's owner document, because DOM only lets a node
	 * be appended to a tree of the document that created it.
	 */
	public void toDOM(Element parent) {
				
		// A null value writes nothing at all, but an empty string still produces an element with
		// empty text.
		if(getValue()!=null)
		{
			
			// get owner document from element
			Document document = parent.getOwnerDocument();
	
			Element element = document.createElement(getName());
			element.appendChild(document.createTextNode(getValue()));
			parent.appendChild(element);
		}
	}

	public void fromDOM(Element element) {
		
	}
		
	
	// getters
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return value;
	}
	
		
	// setters
	
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param value The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
}
