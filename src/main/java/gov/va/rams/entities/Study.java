/*
 * JPA entity for the Studies table, describing a study with a unique assigned id, a title, a
 * required facility and form version id, and an optional parent study. Its status stages and
 * member records load eagerly with it. The stages are ordered by stageCounter, and getYear relies
 * on that order to read the creation time of the first stage, while isUnclaimed scans the
 * memberships for any linked user. XML access type is NONE, so only fields marked @XmlElement are
 * bound and the parent study is left out. setAssignedID checks the id's format before storing it.
 */
package gov.va.rams.entities;

import gov.va.rams.service.ServiceException;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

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
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "Studies", uniqueConstraints = {
        @UniqueConstraint(columnNames = "AssignedID")})
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@NamedQueries({
        // findByCreator selects studies whose stage with stageCounter 1 was created by the given
        // creator; the other two queries match on the assigned id or return every study.
        @NamedQuery(name = "Study.findByAssignedID", query = "SELECT s FROM Study s WHERE s.assignedID = :assignedID"),
        @NamedQuery(name = "Study.findByCreator", query = "SELECT ss.study FROM StudyStatus ss WHERE ss.stageCounter = 1 AND ss.createdBy = :creator"),
        @NamedQuery(name = "Study.findAll", query = "SELECT s FROM Study s")})
public class Study implements Serializable {
    static final Logger logz = LoggerFactory.getLogger(Study.class);

    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column
    @XmlElement
    private Integer studiesID;

    // Column and bean validation cap this at 15 characters and setAssignedID adds the format
    // check, so a value that passes both is exactly 14 digits followed by H or A.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 15)
    @Column(nullable = false, length = 15)
    @XmlElement
    private String assignedID;

    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 200)
    @Column(nullable = false, length = 200)
    @XmlElement
    private String title;

    @Basic
    @Column
    @XmlElement
    private Integer spListItem;

    @Basic
    @Column
    @Temporal(TemporalType.TIMESTAMP)
    @XmlElement
    private Date synchronizedTimestamp;

    @JoinColumn(name = "FacilitiesID", referencedColumnName = "FacilitiesID",
            nullable = false)
    @ManyToOne(optional = false)
    @XmlElement
    private Facility facility;

    // Self-reference through ParentStudiesID, loaded on first access rather than with the study;
    // neither the field nor its getter is bound to XML.
    @JoinColumn(name = "ParentStudiesID", referencedColumnName = "StudiesID")
    @ManyToOne(fetch = FetchType.LAZY)
    private Study parentStudy;

    // Saving or removing a study cascades to its stages; when loaded, the iterator returns the
    // lowest stageCounter first, which getYear depends on.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER,
            mappedBy = "study")
    @OrderBy("stageCounter")
    @XmlElement
    private Collection<StudyStatus> studyStatusCollection;

    // No ordering is declared here, and isUnclaimed only asks whether any element has a user, so
    // order does not matter to it.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER,
            mappedBy = "study")
    @XmlElement
    private Collection<Study_Members> studyMembersCollection;

    @Basic(optional = false)
    @NotNull
    @Column(nullable = false)
    @XmlElement
    private Integer formVersionsID;

    public Study() {
    }

    public Integer getStudiesID() {
        return studiesID;
    }

    public void setStudiesID(Integer studiesID) {
        this.studiesID = studiesID;
    }

    public String getAssignedID() {
        return assignedID;
    }

    public void setAssignedID(String assignedID) {
        // The pattern is anchored only at the start, so it checks the first 15 characters:
        // "12345678901234A" passes, while a 13-digit prefix or a letter other than H or A fails.
        // Any longer tail is left to the 15-character @Size limit. A null argument fails with a
        // NullPointerException at equals before the pattern runs.
        Pattern p = Pattern.compile("^[0-9]{14}[HA]");
        if ((assignedID.equals("") | assignedID.length() == 0) ||
                (!p.matcher(assignedID).find())) {
            logz.debug("Invalid assignedID");
            // An invalid id leaves the current value unchanged and raises the exception built by
            // ServiceException.notFound.
            throw ServiceException.notFound();
        }
        this.assignedID = assignedID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getSynchronizedTimestamp() {
        return synchronizedTimestamp;
    }

    public void setSynchronizedTimestamp(Date synchronizedTimestamp) {
        this.synchronizedTimestamp = synchronizedTimestamp;
    }

    public Facility getFacility() {
        return facility;
    }

    public void setFacility(Facility facility) {
        this.facility = facility;
    }

    @XmlTransient
    public Study getParentStudy() {
        return parentStudy;
    }

    public void setParentStudy(Study parentStudy) {
        this.parentStudy = parentStudy;
    }

    public Collection<StudyStatus> getStudyStatusCollection() {
        return studyStatusCollection;
    }

    public void setStudyStatusCollection(Collection<StudyStatus> studyStatusCollection) {
        this.studyStatusCollection = studyStatusCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (studiesID != null ? studiesID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Study)) {
            return false;
        }
        Study other = (Study) object;
        if ((this.studiesID == null && other.studiesID != null) ||
                (this.studiesID != null &&
                        !this.studiesID.equals(other.studiesID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.Study[ studiesID=" + studiesID + " ]";
    }

    public Integer getFormVersionsID() {
        return formVersionsID;
    }

    public void setFormVersionsID(Integer formVersionsID) {
        this.formVersionsID = formVersionsID;
    }

    // Year (GMT) in which the first status stage was created
    public String getYear() {
        // Reads the first stage of the ordered collection, so an empty collection throws
        // NoSuchElementException and a null createdAt throws NullPointerException. The year is
        // taken in GMT: a stage created a little after midnight GMT on the first of January
        // reports the new year even where local time is still in the old one.
        Date start = getStudyStatusCollection().iterator().next().getCreatedAt();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(start.getTime());
        return (String.valueOf(c.get(Calendar.YEAR)));
    }

    public Collection<Study_Members> getStudyMembersCollection() {
        return studyMembersCollection;
    }

    public void setStudyMembersCollection(Collection<Study_Members> studyMembersCollection) {
        this.studyMembersCollection = studyMembersCollection;
    }

    public Integer getSPListItem() {
        return spListItem;
    }

    public void setSPListItem(Integer spListItem) {
        this.spListItem = spListItem;
    }

    // Starts true and turns false at the first membership linked to a user; a study with no
    // memberships counts as unclaimed.
    public boolean isUnclaimed() {
        boolean unclaimed = true;
        for (Study_Members membership : this.getStudyMembersCollection()) {
            if (membership.getUser() != null) {
                unclaimed = false;
                break;
            }
        }
        return unclaimed;
    }
}
