/*
 * JPA lookup entity for Response_Formats: each row names one way a question is answered, such as
 * "radio". The named query ResponseFormat.findAll loads every row. Questions point to these rows,
 * and their name shows in a question's JSON under responseFormat.
 */
package gov.va.rams.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How a question is answered in the UI (radio, checkbox, select, text, button ...).
 */
@Entity
@Table(name = "Response_Formats")
@XmlRootElement
@NamedQuery(name = "ResponseFormat.findAll", query = "SELECT r FROM ResponseFormat r")
public class ResponseFormat implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identity column, assigned by the database on insert.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "ResponseFormatsID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer responseFormatsID;

    /**
     * Not null and unique as a column constraint, enforced by the database when the schema comes
     * from these mappings; JPA itself checks neither.
     */
    @Column(name = "Name", nullable = false, unique = true)
    private String name;

    public Integer getResponseFormatsID() {
        return responseFormatsID;
    }

    public void setResponseFormatsID(Integer responseFormatsID) {
        this.responseFormatsID = responseFormatsID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
