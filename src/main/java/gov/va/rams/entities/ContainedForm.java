/*
 * Maps a row of Contained_Forms that places one form inside another at a given sequence position.
 * Each link names a required container form and a required content form, plus predecessor question
 * and answer IDs held as bare, nullable integers. Persisting a link also persists a new content
 * form through the cascade, while the container is not cascaded and is expected to be stored
 * already. Equality and hashing rest only on the generated link ID.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * With no XML accessor type set, JAXB binds public getter and setter pairs, so every property
 * except the container form, whose getter is XmlTransient, appears in XML.
 */
@Entity
@Table(name = "Contained_Forms")
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "ContainedForm.findAll",
                            query  = "SELECT c FROM ContainedForm c")
})
public class ContainedForm implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "ContainedFormsID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer containedFormsID;

    // Orders this child among the container's contents; as a primitive int it reads 0 when never
    // set.
    @Basic(optional = false)
    @NotNull
    @Column(name = "FormSequencePosition")
    private int formSequencePosition;

    // Carries no mapping annotations, yet as a field of an entity with field access it is still
    // persisted, under the provider's default column name for the field.
    private Integer requiredPredecessorAnswersID;

    // Not updatable, so once the row exists, pointing the link at another container in memory does
    // not change the stored row.
    @JoinColumn(name = "ContainerID",
                referencedColumnName = "FormsID",
                updatable = false)
    @ManyToOne(optional = false)
    private Form containerForm;

    // Also not updatable; the PERSIST cascade means persisting a new link persists a new content
    // form with it.
    @JoinColumn(name = "ContentID",
                referencedColumnName = "FormsID",
                updatable = false)
    @ManyToOne(optional = false,
               cascade = CascadeType.PERSIST)
    private Form containedForm;

    private Integer requiredPredecessorQuestionsID;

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
     * @param requiredPredecessorAnswersID the
     *            requiredPredecessorAnswersID to set
     */
    public void setRequiredPredecessorAnswersID(Integer requiredPredecessorAnswersID) {
        this.requiredPredecessorAnswersID = requiredPredecessorAnswersID;
    }

    @XmlTransient
    public Form getContainerForm() {
        return containerForm;
    }

    public void setContainerForm(Form containerForm) {
        this.containerForm = containerForm;
    }

    /**
     * @return the containedForm
     */
    public Form getContainedForm() {
        return containedForm;
    }

    /**
     * @param containedForm the containedForm to set
     */
    public void setContainedForm(Form containedForm) {
        this.containedForm = containedForm;
    }

    /**
     * @return the requiredPredecessorQuestionsID
     */
    public Integer getRequiredPredecessorQuestionsID() {
        return requiredPredecessorQuestionsID;
    }

    /**
     * @param requiredPredecessorQuestionsID the requiredPredecessorQuestionsID to set
     */
    public void setRequiredPredecessorQuestionsID(Integer requiredPredecessorQuestionsID) {
        this.requiredPredecessorQuestionsID = requiredPredecessorQuestionsID;
    }

    /**
     * @return the containedFormsID
     */
    public Integer getContainedFormsID() {
        return containedFormsID;
    }

    /**
     * @param containedFormsID the containedFormsID to set
     */
    public void setContainedFormsID(Integer containedFormsID) {
        this.containedFormsID = containedFormsID;
    }

    // The hash is the ID's own hash, for example 7 for ID 7, and 0 before the ID is generated.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (containedFormsID != null ? containedFormsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ContainedForm)) {
            return false;
        }
        ContainedForm other = (ContainedForm) object;
        // Equal IDs, or two null IDs, make two links equal; nothing but the ID is compared.
        if ((this.containedFormsID == null && other.containedFormsID != null) || (this.containedFormsID != null && !this.containedFormsID.equals(other.containedFormsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.ContainedForm[ containedFormsID=" + containedFormsID + " ]";
    }
}
