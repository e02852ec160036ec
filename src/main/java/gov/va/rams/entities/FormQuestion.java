/*
 * Maps a row of Forms_Questions that places one question on a form at a sequence position. Each
 * row also holds predecessor question and answer IDs, stored as bare, nullable integers. Both the
 * form and the question are required links. Persisting a row also persists a new question through
 * the cascade, while the form is not cascaded. Equality and hashing use only the generated row ID.
 */
package gov.va.rams.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * With default JAXB access, public getter and setter pairs are bound, and the form is left out
 * because its getter is XmlTransient.
 */
@Entity
@Table(name = "Forms_Questions")
@XmlRootElement
public class FormQuestion implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "FormsQuestionsID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer formsQuestionsID;

    /**
     * Position of the question within its form; as a primitive int it reads 0 if never set.
     */
    @Basic(optional = false)
    @NotNull
    @Column(name = "FormSequencePosition")
    private int formSequencePosition;

    /**
     * Unannotated, but still persisted as a basic column under its default name because the entity
     * uses field access; it may be null.
     */
    private Integer requiredPredecessorAnswersID;

    /**
     * Required: optional is false, so the row cannot be saved without a form.
     */
    @JoinColumn(name = "FormsID",
                referencedColumnName = "FormsID")
    @ManyToOne(optional = false)
    private Form form;

    /**
     * The PERSIST cascade saves a new question together with this row; other operations such as
     * remove are not cascaded.
     */
    @JoinColumn(name = "QuestionsID",
                referencedColumnName = "QuestionsID")
    @ManyToOne(optional = false,
               cascade = CascadeType.PERSIST)
    private Question question;

    private Integer requiredPredecessorQuestionsID;

    /**
     * @return the formsQuestionsID
     */
    public Integer getFormsQuestionsID() {
        return formsQuestionsID;
    }

    /**
     * @param formsQuestionsID the formsQuestionsID to set
     */
    public void setFormsQuestionsID(Integer formsQuestionsID) {
        this.formsQuestionsID = formsQuestionsID;
    }

    /**
     * @return the formSequencePosition
     */
    public int getFormSequencePosition() {
        return formSequencePosition;
    }

    /**
     * @param formSequencePosition the formSequencePosition to set
     */
    public void setFormSequencePosition(int formSequencePosition) {
        this.formSequencePosition = formSequencePosition;
    }

    /**
     * @return the requiredPredecessorAnswersID
     */
    public Integer getRequiredPredecessorAnswersID() {
        return requiredPredecessorAnswersID;
    }

    /**
     * @param requiredPredecessorAnswersID the requiredPredecessorAnswersID to set
     */
    public void setRequiredPredecessorAnswersID(Integer requiredPredecessorAnswersID) {
        this.requiredPredecessorAnswersID = requiredPredecessorAnswersID;
    }

    /**
     * @return the form
     */
    @XmlTransient
    public Form getForm() {
        return form;
    }

    /**
     * @param form the form to set
     */
    public void setForm(Form form) {
        this.form = form;
    }

    /**
     * @return the question
     */
    public Question getQuestion() {
        return question;
    }

    /**
     * @param question the question to set
     */
    public void setQuestion(Question question) {
        this.question = question;
    }

    /**
     * @return the requiredPredecessorQuestionsID
     */
    public Integer getRequiredPredecessorQuestionsID() {
        return requiredPredecessorQuestionsID;
    }

    /**
     * @param requiredPredecessorQuestionsID
     *            the requiredPredecessorQuestionsID to set
     */
    public void setRequiredPredecessorQuestionsID(Integer requiredPredecessorQuestionsID) {
        this.requiredPredecessorQuestionsID = requiredPredecessorQuestionsID;
    }

    /**
     * The hash comes from the ID alone, for example 5 for ID 5, and is 0 until the ID is
     * generated.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (formsQuestionsID != null ? formsQuestionsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof FormQuestion)) {
            return false;
        }
        FormQuestion other = (FormQuestion) object;
        // IDs decide equality: equal IDs match, two null IDs also match, and a null ID never
        // matches a set one.
        if ((this.formsQuestionsID == null && other.formsQuestionsID != null) || (this.formsQuestionsID != null && !this.formsQuestionsID.equals(other.formsQuestionsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.FormQuestion[ formsQuestionsID=" + formsQuestionsID + " ]";
    }
}
