/*
 * Maps a row of the Facilities table: a facility with its ID, a name of 1 to 50 characters and a
 * synchronization timestamp. The same three fields are bound to XML. The ID is not generated, so
 * the caller must supply it before saving, and equality and hashing use that ID alone.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML access is NONE, so only the three fields marked XmlElement are written to XML.
 */
@Entity
@Table(name = "Facilities")
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@NamedQuery(name = "Facility.findAll",
            query = "SELECT f FROM Facility f")
public class Facility implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * There is no GeneratedValue, so the caller must set this before persisting; NotNull rejects a
     * null ID at validation time.
     */
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(nullable = false)
    @XmlElement
    private Integer facilitiesID;

    /**
     * The column takes its name from the field since none is given; Size and length both cap it at
     * 50 characters, and Size with a minimum of 1 also rejects an empty string.
     */
    @Basic(optional = false)
    @NotNull
    @Size(min = 1,
          max = 50)
    @Column(nullable = false,
            length = 50)
    @XmlElement
    private String name;

    /**
     * Required on every row; it is stored as a full timestamp rather than a date alone.
     */
    @Basic(optional = false)
    @NotNull
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @XmlElement
    private Date synchronizedTimestamp;

    public Facility() {
    }

    /**
     * @return the facilitiesID
     */
    public Integer getFacilitiesID() {
        return facilitiesID;
    }

    /**
     * @param facilitiesID
     *            the facilitiesID to set
     */
    public void setFacilitiesID(Integer facilitiesID) {
        this.facilitiesID = facilitiesID;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the synchronizedTimestamp
     */
    public Date getSynchronizedTimestamp() {
        return synchronizedTimestamp;
    }

    /**
     * @param synchronizedTimestamp
     *            the synchronizedTimestamp to set
     */
    public void setSynchronizedTimestamp(Date synchronizedTimestamp) {
        this.synchronizedTimestamp = synchronizedTimestamp;
    }

    /**
     * The hash is the facility ID itself, for example 12 for ID 12, or 0 if the ID is unset.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (facilitiesID != null ? facilitiesID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Facility)) {
            return false;
        }
        Facility other = (Facility) object;
        if ((this.facilitiesID == null && other.facilitiesID != null) || (this.facilitiesID != null && !this.facilitiesID.equals(other.facilitiesID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.Facility[ facilitiesID=" + facilitiesID + " ]";
    }
}
