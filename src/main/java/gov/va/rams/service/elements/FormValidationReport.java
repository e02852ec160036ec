package gov.va.rams.service.elements;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FormValidationReport implements Serializable{
	private static final long serialVersionUID = 1L;
	private Collection<FormValidation> formStatusCollection;

	/**
	 * Never returns null; an empty list is created on first access.
	 */
	public Collection<FormValidation> getFormStatusCollection() {
		if (formStatusCollection == null) {
			this.formStatusCollection = new LinkedList<FormValidation>(); 
		}
		return formStatusCollection;
	}

	/**
	 * Keeps the given collection itself.
	 */
	public void setFormStatusCollection(Collection<FormValidation> formStatusCollection) {
		this.formStatusCollection = formStatusCollection;
	}
}
