package gov.va.rams.service.elements;

import gov.va.rams.entities.Form;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FormValidation implements Serializable {
	private static final long serialVersionUID = 1L;
	private int formsID;
	private Integer repetition;
	private FormStatus status;
	/**
	 * Needed by JAXB.
	 */
	public FormValidation() {
	}
	/**
	 * Stores only the form ID, so serializing does not pull in the Form entity. Repetition is null
	 * from the two-argument form.
	 */
	public FormValidation(Form f, Integer repetition, FormStatus s) {
		this.formsID = f.getFormsID();
		this.repetition = repetition;
		this.status = s;
	}
	public FormValidation(Form f, FormStatus s) {
		this(f, null, s);
	}
	public int getFormsID() {
		return formsID;
	}
	public void setFormsID(int formsID) {
		this.formsID = formsID;
	}
	public Integer getRepetition() {
		return repetition;
	}
	public void setRepetition(Integer repetition) {
		this.repetition = repetition;
	}
	public FormStatus getStatus() {
		return status;
	}
	public void setStatus(FormStatus status) {
		this.status = status;
	}

	

}
