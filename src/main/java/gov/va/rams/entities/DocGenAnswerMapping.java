package gov.va.rams.entities;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Jpa entity for DocGenAnswerMapping
 *
 */
@Entity
@Table(name = "Doc_Gen_Answer_Mapping")
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "DocGenAnswerMapping.findAll",
                            query  = "SELECT dg FROM DocGenAnswerMapping dg"),
                @NamedQuery(name = "DocGenAnswerMapping.findByTemplateName",
                            query  = "SELECT dg FROM DocGenAnswerMapping dg WHERE dg.docName = :docName"),
})
public class DocGenAnswerMapping {
    // This row maps a bookmark in a generated document to a question and answer id and a function
    // name.
    private static final long serialVersionUID = 1L;

    // The database assigns this identity on insert, so it is null until persisted.
    @Id
    @Basic(optional = false)
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    // This must be 1 to 50 characters. The findByTemplateName query matches this field exactly
    // through its docName parameter.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1,
          max = 50)
    @Column(name = "DocName")
    private String docName;

    // The bookmark name must be 1 to 50 characters.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1,
          max = 50)
    @Column(name = "BookMarkName")
    private String bookMarkName;

    // The description is an optional large text column with no practical length limit.
    @Lob
    @Size(max = 2147483647)
    @Column(name = "BookMarkDesc")
    private String bookMarkDesc;

    // This and answersID may be null: function rows such as parentStudyID name no question or
    // answer, and text and select rows name no answer.
    @Basic
    @Column(name = "QuestionsID")
    private Integer questionsID;

    @Basic
    @Column(name = "AnswersID")
    private Integer answersID;

    // The function name must be 1 to 50 characters.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1,
          max = 50)
    @Column(name = "FunctionName")
    private String functionName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the docName
     */
    public String getDocName() {
        return docName;
    }

    /**
     * @param docName
     *            the docName to set
     */
    public void setDocName(String docName) {
        this.docName = docName;
    }

    /**
     * @return the bookMarkName
     */
    public String getBookMarkName() {
        return bookMarkName;
    }

    /**
     * @param bookMarkName
     *            the bookMarkName to set
     */
    public void setBookMarkName(String bookMarkName) {
        this.bookMarkName = bookMarkName;
    }

    /**
     * @return the bookMarkDesc
     */
    public String getBookMarkDesc() {
        return bookMarkDesc;
    }

    /**
     * @param bookMarkDesc
     *            the bookMarkDesc to set
     */
    public void setBookMarkDesc(String bookMarkDesc) {
        this.bookMarkDesc = bookMarkDesc;
    }

    /**
     * @return the questionsID
     */
    public Integer getQuestionsID() {
        return questionsID;
    }

    /**
     * @param questionsID
     *            the questionsID to set
     */
    public void setQuestionsID(Integer questionsID) {
        this.questionsID = questionsID;
    }

    /**
     * @return the answersID
     */
    public Integer getAnswersID() {
        return answersID;
    }

    /**
     * @param answersID
     *            the answersID to set
     */
    public void setAnswersID(Integer answersID) {
        this.answersID = answersID;
    }

    /**
     * @return the functionName
     */
    public String getFunctionName() {
        return functionName;
    }

    /**
     * @param functionName
     *            the functionName to set
     */
    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    @Override
    public int hashCode() {
        return (id != null ? id.hashCode() : 0);
    }

    // Equality is by id alone. Two unsaved mappings with null ids are equal, and a null id never
    // equals a set one.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof DocGenAnswerMapping)) {
            return false;
        }
        DocGenAnswerMapping other = (DocGenAnswerMapping) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.DocGenAnswerMapping[ id=" + id + " ]";
    }
}
