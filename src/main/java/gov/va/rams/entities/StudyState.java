/*
 * JPA lookup entity for Study_States, holding the named states a study stage can be in. The named
 * query StudyState.findByName takes a :name parameter. Because names are unique, that query
 * matches at most one row.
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
 * The named state of a study stage, such as "draft".
 */
@Entity
@Table(name = "Study_States")
@XmlRootElement
@NamedQuery(name = "StudyState.findByName", query = "SELECT s FROM StudyState s WHERE s.name = :name")
public class StudyState implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identity column, null until the row is inserted.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "StudyStatesID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer studyStatesID;

    /**
     * Unique, so findByName cannot match two states of the same name.
     */
    @Column(name = "Name", nullable = false, unique = true)
    private String name;

    public Integer getStudyStatesID() {
        return studyStatesID;
    }

    public void setStudyStatesID(Integer studyStatesID) {
        this.studyStatesID = studyStatesID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
