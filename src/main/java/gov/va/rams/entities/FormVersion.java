/*
 * Maps a row of Form_Versions that ties a root form and a form type string to the time that
 * version came into use. The findNewest query sorts every version by that time, latest first, so
 * the first result is the most recent one. It applies no limit and no filter on form type.
 * Equality and hashing use only the generated version ID.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * This is used to track the versions of forms.
 *
 */
@Entity
@Table(name = "Form_Versions")
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "FormVersion.findAll",
                            query  = "SELECT f FROM FormVersion f"),
                @NamedQuery(name = "FormVersion.findNewest",
                            query  = "SELECT f from FormVersion f ORDER BY f.startedUsingAt DESC")
})
public class FormVersion implements Serializable {
    private static final long serialVersionUID = 1L;

    // Generated by the database's identity column on insert, so it is null on a new version.
    @Id
    @Basic(optional = false)
    @Column(name = "FormVersionsID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer formVersionsID;

    // Sort key for findNewest; two versions with the same time come back in no defined order.
    @Basic(optional = false)
    @NotNull
    @Column(name = "StartedUsingAt")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startedUsingAt;

    // Requested lazily and hidden from XML by its getter; the PERSIST cascade saves a new root
    // form together with the version.
    @JoinColumn(name = "RootFormsID",
                referencedColumnName = "FormsID")
    @ManyToOne(optional = false,
               cascade = CascadeType.PERSIST,
               fetch = FetchType.LAZY)
    private Form rootForm;

    // A required string with no length limit set here, stored in the lowercase formType column;
    // its public getter and setter pair puts it in XML.
    @Basic(optional = false)
    @NotNull
    @Column(name = "formType")
    private String formType;

    /**
     * @return the formVersionsID
     */
    public Integer getFormVersionsID() {
        return formVersionsID;
    }

    /**
     * @param formVersionsID
     *            the formVersionsID to set
     */
    public void setFormVersionsID(Integer formVersionsID) {
        this.formVersionsID = formVersionsID;
    }

    /**
     * @return the startedUsingAt
     */
    public Date getStartedUsingAt() {
        return startedUsingAt;
    }

    /**
     * @param startedUsingAt
     *            the startedUsingAt to set
     */
    public void setStartedUsingAt(Date startedUsingAt) {
        this.startedUsingAt = startedUsingAt;
    }

    /**
     * @return the rootForm
     */
    @XmlTransient
    public Form getRootForm() {
        return rootForm;
    }

    /**
     * @param rootForm
     *            the rootForm to set
     */
    public void setRootForm(Form rootForm) {
        this.rootForm = rootForm;
    }

    // The hash is the version ID's own hash, for example 3 for ID 3, or 0 before insertion.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (formVersionsID != null ? formVersionsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof FormVersion)) {
            return false;
        }
        FormVersion other = (FormVersion) object;
        // Only IDs are compared: equal IDs, or both null, count as equal.
        if ((this.formVersionsID == null && other.formVersionsID != null) || (this.formVersionsID != null && !this.formVersionsID.equals(other.formVersionsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.FormVersion[ formVersionsID=" + formVersionsID + " ]";
    }

    /**
     * @return the formType
     */
    public String getFormType() {
        return formType;
    }

    /**
     * @param formType
     *            the formType to set
     */
    public void setFormType(String formType) {
        this.formType = formType;
    }

}
