/*
 * Management endpoints that build a form catalogue from a spreadsheet, add facilities and list
 * every study, each starting with validateUser. The forms import reads an Excel-style CSV row by
 * row, carrying the current page and question across rows. A row with a Form Name opens a page
 * under one synthetic root form. Other rows add a question or an answer to it. Dependencies
 * between rows are collected during the parse and resolved into answer IDs only after the new
 * FormVersion has been persisted and flushed. The PUT endpoint simply delegates to the POST one.
 */
package gov.va.rams.service;

import gov.va.rams.entities.Answer;
import gov.va.rams.entities.ContainedForm;
import gov.va.rams.entities.Facility;
import gov.va.rams.entities.Form;
import gov.va.rams.entities.FormQuestion;
import gov.va.rams.entities.FormVersion;
import gov.va.rams.entities.Question;
import gov.va.rams.entities.ResponseFormat;
import gov.va.rams.entities.Study;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Management API for loading forms and facilities and listing studies.
 * All endpoints require a validated user.
 */
@Stateless
@Consumes("application/json")
@Produces("application/json")
@Path("manage")
public class ManageServiceREST extends Authenticated
{
    /**
     * Declares its own persistence context on the same unit as the inherited one; every use of em
     * in this class resolves to this field.
     */
    @PersistenceContext(unitName="RAMSPU")
    private EntityManager em;
    
    /**
     * Pairs a form question with the answer named in its dependency1 column, held until that
     * answer has a database ID.
     */
    private static class ConditionalQuestion {
        FormQuestion formQuestion;
        Answer answer;
    }

    /**
     * Same deferral as ConditionalQuestion, for a page's placement in the root form.
     */
    private static class ConditionalForm {
        ContainedForm form;
        Answer answer;
    }

    @PUT
    @Path("forms")
    @Consumes("text/plain")
    public FormVersion addFormsPut(InputStream csv, @QueryParam("formType") @DefaultValue("") String formType) throws IOException
    {
        // addForms repeats this check, so the user is validated twice on PUT.
        validateUser();
        return addForms(csv, formType);
    }

    @POST
    @Path("forms")
    @Consumes("text/plain")
    public FormVersion addForms(InputStream csv, @QueryParam("formType") @DefaultValue("") String formType) throws IOException
    {
        validateUser();

        FormVersion version = new FormVersion();
        version.setFormType(formType);

        // Caches known response formats by name so an unseen UI type is persisted once per import;
        // two rows typed "radio" with no stored "radio" create one record, and the second row
        // reuses it.
        HashMap<String,ResponseFormat> responseFormats = new HashMap<>();
        for(ResponseFormat rf: em.createNamedQuery("ResponseFormat.findAll", ResponseFormat.class).getResultList())
        {
            responseFormats.put(rf.getName(), rf);
        }

        // Dependencies are looked up when the dependent row is read, so only answers from earlier
        // rows can be referenced; a name not yet seen gives null and the dependency is silently
        // skipped.
        HashMap<String,Answer> answersByName = new HashMap<>();
        LinkedList<ConditionalQuestion> conditionalQuestions = new LinkedList<>();
        LinkedList<ConditionalForm> conditionalForms = new LinkedList<>();

        Form root = new Form();
        root.setContainedFormCollection(new ArrayList<ContainedForm>());
        root.setIsPage(true);
        root.setNarrative("Go nuts!");
        root.setTitle("RAMS Root Form");
        version.setRootForm(root);

        // withHeader takes the first record as column names, and r.get(name) throws
        // IllegalArgumentException if the sheet lacks a named column. The reader uses the platform
        // default charset.
        try (CSVParser parser = new CSVParser(new InputStreamReader(csv),CSVFormat.EXCEL.withHeader()))
        {
            Form currentForm = null;
            Question currentQuestion = null;
            int currentFormPosition = 1;

            for (CSVRecord r: parser)
            {
                // A non-empty Form Name starts a new page and resets the current question and the
                // question numbering to 1.
                if (!r.get("Form Name").isEmpty())
                {
                    currentQuestion = null;
                    currentFormPosition = 1;
                    currentForm = new Form();
                    currentForm.setIsPage(true);

                    currentForm.setNarrative(r.get("Question Entry"));
                    if (currentForm.getNarrative().isEmpty())
                    {
                        currentForm.setNarrative(r.get("Form Section"));
                    }

                    currentForm.setTitle(r.get("Form Name"));
                    currentForm.setFormQuestionCollection(new ArrayList<FormQuestion>());

                    ContainedForm contain = new ContainedForm();
                    contain.setContainerForm(root);
                    contain.setContainedForm(currentForm);
                    // Positions are 1-based in sheet order: the third page gets 3.
                    contain.setFormSequencePosition(1 + root.getContainedFormCollection().size());
                    root.getContainedFormCollection().add(contain);

                    String dep = r.get("dependency1");
                    if (!dep.isEmpty())
                    {
                        ConditionalForm cf = new ConditionalForm();
                        cf.form = contain;
                        cf.answer = answersByName.get(dep);
                        if (cf.answer != null)
                        {
                            conditionalForms.add(cf);
                        }
                    }
                } else {
                    // A row with neither Question Entry nor Third level holds an answer (or is
                    // blank); otherwise it defines a question.
                    if (r.get("Question Entry").isEmpty() && r.get("Third level").isEmpty())
                    {
                        if (r.get("Second Level").isEmpty() && r.get("Fourth level").isEmpty())
                        {
                            //Blank row.
                        }
                        else
                        {                        
                            // A UI type on an answer row overrides the response format of the
                            // question it belongs to.
                            String uiType = r.get("Type in UI");
                            if (!uiType.isEmpty())
                            {
                                if (responseFormats.get(uiType) == null)
                                {
                                    ResponseFormat rf = new ResponseFormat();
                                    rf.setName(uiType);
                                    em.persist(rf);
                                    responseFormats.put(uiType, rf);
                                }
                                if (currentQuestion != null)
                                {
                                    currentQuestion.setResponseFormat(responseFormats.get(uiType));
                                }
                            }

                            // Before any question row, the answer gets a null question and joins
                            // no collection, but it can still be registered by questionID.
                            Answer answer = new Answer();
                            answer.setQuestion(currentQuestion);
                            String text = r.get("Second Level");
                            if (text.isEmpty())
                                text = r.get("Fourth level");
                            answer.setValue(text);

                            if (currentQuestion != null)
                            {
                                currentQuestion.getAnswerCollection().add(answer);
                                // Position equals the collection size after adding, so the third
                                // answer of a question gets 3.
                                answer.setSequencePosition(currentQuestion.getAnswerCollection().size());
                            }

                            String qid = r.get("questionID");
                            if (!qid.isEmpty())
                            {
                                answersByName.put(r.get("questionID"), answer);
                            }
                        }
                    } else {
                        currentQuestion = new Question();
                        String text = r.get("Question Entry");
                        // Rows with an empty Type in UI are stored under a response format named
                        // "unknown".
                        if (text.isEmpty()) text = r.get("Third level");
                        currentQuestion.setQuestionHyperText(text);

                        String uiType = r.get("Type in UI");
                        if (uiType.isEmpty()) uiType = "unknown";
                        if (responseFormats.get(uiType) == null)
                        {
                            ResponseFormat rf = new ResponseFormat();
                            rf.setName(uiType);
                            em.persist(rf);
                            responseFormats.put(uiType, rf);
                        }
                        currentQuestion.setResponseFormat(responseFormats.get(uiType));

                        String help = r.get("Inline Help Message 1");
                        if (!help.isEmpty())
                            currentQuestion.setHelpHyperText(help);

                        currentQuestion.setAnswerCollection(new ArrayList<Answer>());

                        // The FormQuestion is built and the position advanced even before any page
                        // exists; it is then attached to nothing.
                        FormQuestion contain = new FormQuestion();
                        contain.setForm(currentForm);
                        contain.setQuestion(currentQuestion);
                        contain.setFormSequencePosition(currentFormPosition++);
                        if (currentForm != null)
                            currentForm.getFormQuestionCollection().add(contain);

                        String dep = r.get("dependency1");
                        if (!dep.isEmpty())
                        {
                            ConditionalQuestion cq = new ConditionalQuestion();
                            cq.formQuestion = contain;
                            cq.answer = answersByName.get(dep);
                            if (cq.answer != null)
                                conditionalQuestions.add(cq);
                        }
                    }
                }
            }
        }

        version.setStartedUsingAt(new Date());
        // Flushing writes the pending inserts so the loops below can read answer IDs assigned by
        // the database.
        em.persist(version);
        em.flush();
        em.refresh(version);

        // These setters change entities after the flush; the container transaction of the
        // stateless bean writes them at commit.
        for (ConditionalQuestion dependency: conditionalQuestions)
        {
            dependency.formQuestion.setRequiredPredecessorAnswersID(dependency.answer.getAnswersID());
        }
        for (ConditionalForm dependency: conditionalForms)
        {
            dependency.form.setRequiredPredecessorAnswersID(dependency.answer.getAnswersID());
        }

        return version;
    }

    @POST
    @Path("facility")
    public void addFacility(Facility facility)
    {
        validateUser();
        // Overwrites any timestamp sent by the client with the server's current time.
        facility.setSynchronizedTimestamp(new Date());
        em.persist(facility);
    }
    

    @GET
    @Path("study")
    public Response getStudies()
    {
        validateUser();
        List<Study> ls = em.createNamedQuery("Study.findAll",Study.class).getResultList();
        // The anonymous GenericEntity subclass keeps the List<Study> element type at runtime, so
        // the JSON provider serializes each element as a Study.
        return Response.ok(new GenericEntity<List<Study>>(ls){}).build();
    }

}
