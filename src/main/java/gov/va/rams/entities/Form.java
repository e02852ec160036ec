/*
 * JPA entity for the Forms table, used for a version's root form, its pages (IsPage) and their
 * sections alike. Child forms hang off link rows of type ContainedForm, and questions hang off
 * FormQuestion rows. Both collections are fetched eagerly and ordered by formSequencePosition, so
 * loading one form loads every level below it already in order, and readers can take pages and
 * questions by index. Cascade ALL carries persist, merge and remove from a form to its link rows.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A form: the root of a form version, a page, or a section. It holds its contained forms and its
 * questions, each at a position in its sequence. Persisting a form persists the whole tree below it.
 */
@Entity
@Table(name = "Forms")
@XmlRootElement
public class Form implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identity column: the id is assigned by the database on insert and stays null until then.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "FormsID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer formsID;

    @Lob
    @Column(name = "Title")
    private String title;

    @Lob
    @Column(name = "Narrative")
    private String narrative;

    /**
     * A Boolean wrapper, so a form read from a row with no IsPage value holds null, not false.
     */
    @Column(name = "IsPage")
    private Boolean isPage;

    /**
     * The inverse side, because ContainedForm owns the link through its containerForm field. An
     * element added here is only written with its parent when its containerForm is set as well.
     * Eager fetching makes this recursive, so large versions load in full.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "containerForm", fetch = FetchType.EAGER)
    @OrderBy("formSequencePosition")
    private Collection<ContainedForm> containedFormCollection;

    /**
     * Also inverse, owned by FormQuestion.form: set that field on each element for the link to be
     * stored.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "form", fetch = FetchType.EAGER)
    @OrderBy("formSequencePosition")
    private Collection<FormQuestion> formQuestionCollection;

    public Integer getFormsID() {
        return formsID;
    }

    public void setFormsID(Integer formsID) {
        this.formsID = formsID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNarrative() {
        return narrative;
    }

    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }

    public Boolean getIsPage() {
        return isPage;
    }

    public void setIsPage(Boolean isPage) {
        this.isPage = isPage;
    }

    public Collection<ContainedForm> getContainedFormCollection() {
        return containedFormCollection;
    }

    public void setContainedFormCollection(Collection<ContainedForm> containedFormCollection) {
        this.containedFormCollection = containedFormCollection;
    }

    public Collection<FormQuestion> getFormQuestionCollection() {
        return formQuestionCollection;
    }

    public void setFormQuestionCollection(Collection<FormQuestion> formQuestionCollection) {
        this.formQuestionCollection = formQuestionCollection;
    }
}
