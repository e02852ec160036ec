package gov.va.rams.service.elements;

import gov.va.rams.entities.QuestionResponse;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class QuestionResponseUpdates implements Serializable {
	private static final long serialVersionUID = 1L;
	@XmlElement
	private Date updateTimestamp;
	@XmlElement
	private Collection<QuestionResponse> responses;
	@XmlElement
	private FormValidationReport formValidationReport;
	
	public Date getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(Date updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public Collection<QuestionResponse> getResponses() {
		return responses;
	}

	public void setResponses(Collection<QuestionResponse> responses) {
		this.responses = responses;
	}

	public FormValidationReport getFormValidationReport() {
		return formValidationReport;
	}

	public void setFormValidationReport(FormValidationReport formValidationReport) {
		this.formValidationReport = formValidationReport;
	}
}
