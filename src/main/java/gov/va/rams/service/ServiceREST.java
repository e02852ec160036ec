package gov.va.rams.service;

import gov.va.rams.docx4j.DocXFormGenerator;
import gov.va.rams.entities.Answer;
import gov.va.rams.entities.Comment;
import gov.va.rams.entities.CommitteeType;
import gov.va.rams.entities.DocGenAnswerMapping;
import gov.va.rams.entities.Facility;
import gov.va.rams.entities.Form;
import gov.va.rams.entities.FormVersion;
import gov.va.rams.entities.Question;
import gov.va.rams.entities.QuestionResponse;
import gov.va.rams.entities.Study;
import gov.va.rams.entities.StudyMemberRoles;
import gov.va.rams.entities.StudyState;
import gov.va.rams.entities.StudyStatus;
import gov.va.rams.entities.Study_Members;
import gov.va.rams.entities.TemplateType;
import gov.va.rams.entities.User;
import gov.va.rams.service.elements.FormValidationReport;
import gov.va.rams.service.elements.QuestionResponseUpdates;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.FlushModeType;
import javax.persistence.NoResultException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for Study CRUD operations, mounted at the application level.
 */
@Stateless
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path("")
public class ServiceREST extends Authenticated {

    /**
     * Static logger shared by the outer class and its inner classes; most messages are debug
     * level, and the few error messages come just before a ServiceException is thrown.
     */
    static final Logger srLogz = LoggerFactory.getLogger(ServiceREST.class);

    static final String ADMINISTRATOR = "Administrator";
    
    /**
     * Supplies the stored FormValidationReport of a stage, or rebuilds one from rolled-up
     * responses; used by the rollup, validation, cleanup and feed endpoints.
     */
    @EJB
    private ResponseValidator responseValidator;
    /**
     * notifyUpdate is called from setStudyResponses and awaitUpdate from
     * retrieveStudyResponseFeed, so writers and waiting feed requests meet in this one bean.
     */
    @EJB
    private StudyStatusNotifier studyStatusNotifier;
    /**
     * Does the actual response writes for setStudyResponses and reloads a stage in
     * retrieveStudyResponseFeed after a wait reports an update.
     */
    @EJB
    private QuestionResponseUpdater questionResponseUpdater;
    /**
     * Per study and form lock holder; the lock endpoints call acquire, release and
     * administrativeRelease, the feed calls renew, and queryLock calls inspect.
     */
    @EJB
    private StudyFormLock studyFormLock;

    /**
     * Creates a new instance of ServiceREST
     */
    public ServiceREST() {
    }

    /**
     * Returns every FormVersion row; the list is wrapped in an anonymous GenericEntity subclass so
     * the JSON writer still sees the List<FormVersion> element type, which erasure would otherwise
     * lose.
     */
    @GET
    @Path("forms")
    public Response getRootForms() {
        validateUser();

        List<FormVersion> lfv = em.createNamedQuery("FormVersion.findAll", FormVersion.class).getResultList();
        return Response.ok(new GenericEntity<List<FormVersion>>(lfv) {
        }).build();
    }

    @GET
    @Path("forms/{version}")
    public Response getRootForm(@PathParam("version") Integer version) {
        validateUser();
        // permitCaching is called only by the two read endpoints keyed by a form version number.
        permitCaching();

        // Looks the FormVersion up by primary key and returns only its root form, whereas
        // getFormType returns the FormVersion entity itself.
        return Response.ok(em.find(FormVersion.class, version).getRootForm()).build();
    }

    @GET
    @Path("forms/formType/{version}")
    public Response getFormType(@PathParam("version") Integer version) {
        validateUser();
        permitCaching();

        // Same lookup as getRootForm, but the whole FormVersion is serialized.
        return Response.ok(em.find(FormVersion.class, version))
                .build();
    }

    @GET
    @Path("user")
    public Response getUsers() {
        validateUser();

        // Returns all users without filtering; the GenericEntity wrapper keeps the element type,
        // as in getRootForms.
        List<User> lu = em.createNamedQuery("User.findAll", User.class).getResultList();
        return Response.ok(new GenericEntity<List<User>>(lu) {
        }).build();
    }

    @POST
    @Path("user")
    @Consumes()
    public Response postUser(@QueryParam("loginName") String loginName) {
        validateUser();

        // With a loginName query parameter the user for that login is fetched, updated or created;
        // without one the caller's own user record is returned.
        return Response.ok(loginName != null ? getOrUpdateOrCreateUser(loginName) : getCurrentUser()).build();
    }

    @POST
    @Path("user/{id}")
    @Consumes()
    public User postUserById(@PathParam("id") Integer id) {
        validateUser();

        return (getOrUpdateUser(id));
    }

    @GET
    @Path("facility")
    public Response getFacilities() {
        validateUser();

        // Returns every facility row, wrapped so the JSON writer keeps the element type.
        List<Facility> lf = em.createNamedQuery("Facility.findAll", Facility.class).getResultList();
        return Response.ok(new GenericEntity<List<Facility>>(lf) {
        }).build();
    }

    @POST
    @Path("study/formVersionsID/{formVersionsID}")
    public Response addStudy(Study study, @PathParam("formVersionsID") Integer formVersionsID) {
        validateUser();

        // Stores the form version from the path on the incoming study, then hands over to
        // addStudy(Study), which calls validateUser again.
        study.setFormVersionsID(formVersionsID);
        return addStudy(study);
    }

    @POST
    @Path("study")
    public Response addStudy(Study study) {
        validateUser();
        study.setAssignedID(study.getAssignedID()); // JSON sets the field itself: check its pattern

        // One timestamp and one user are reused for the stage and for any implicit membership, so
        // their creation fields match exactly.
        Date timestamp = new Date();
        User user = getCurrentUser();

        StudyStatus ss = new StudyStatus();
        ss.setCreatedAt(timestamp);
        ss.setCreatedBy(user);
        ss.setUpdatedAt(timestamp);
        ss.setUpdatedBy(user);

        // A study posted with no members, null or empty, gets the creator as its only member, an
        // active Author with write permission and notifications on.
        if (study.getStudyMembersCollection() == null || study.getStudyMembersCollection().isEmpty()) {
            Study_Members autoAdd = new Study_Members();
            autoAdd.setActiveMember(true);
            autoAdd.setCreatedAt(timestamp);
            autoAdd.setExplaination("Implicit membership due to user initiating creation of the study application.");
            autoAdd.setMemberRole("Author");
            autoAdd.setNotifications(true);
            autoAdd.setTeamMember(true);
            autoAdd.setUser(user);
            autoAdd.setWritePermissions(true);
            study.setStudyMembersCollection(Collections.singletonList(autoAdd));
        }
        // Each membership, whether sent by the client or added above, points back at this study
        // before the persist.
        for (Study_Members membership : study.getStudyMembersCollection()) {
            membership.setStudy(study);
        }

        // New studies start at stage counter 1 in the "draft" state; getStudyState creates that
        // state row if it does not exist yet.
        ss.setStageCounter(1);
        ss.setStudyState(getStudyState("draft"));
        ss.setStudy(study);

        // Replaces the client's Facility object with a managed reference built from its ID alone,
        // so only facilitiesID is taken from the JSON; the study must arrive with a facility,
        // since getFacility() is dereferenced here.
        study.setFacility(em.getReference(Facility.class, study.getFacility().getFacilitiesID()));
        // The study gets exactly one stage, the one built above.
        study.setStudyStatusCollection(Collections.singletonList(ss));

        // Persist, then flush to write the rows, then refresh to reload the study from the
        // database before it is passed to sp.addStudy and returned.
        em.persist(study);
        em.flush();
        em.refresh(study);
        sp.addStudy(study);

        return Response.ok(study).build();
    }

    @GET
    @Path("study/{id}")
    public Response retrieveStudy(@PathParam("id") String id) {
        validateUser();

        // getSingleResult throws NoResultException when no study has this assigned ID, so unknown
        // IDs fail before authorize is reached.
        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        authorize(getCurrentUser(), Authenticated.Access.VIEW, s);
        return Response.ok(s).build();
    }

    @GET
    @Path("study")
    public Response retrieveStudiesForUser(@PathParam("id") String id) {
        validateUser();

        User u = getCurrentUser();
        // The HashSet collapses a study reached both through a membership and through the creator
        // query, using Study equality; its capacity starts at the user's membership count.
        Collection<Study> studies = new HashSet<>(u.getStudyMembersCollection().size());
        for (Study_Members membership : u.getStudyMembersCollection()) {
            // Only memberships flagged both active and team member count; inactive or non-team
            // memberships leave the study out unless the user created it.
            if (membership.isActiveMember() && membership.isTeamMember()) {
                studies.add(membership.getStudy());
            }
        }
        // Adds the studies whose creator is the user, whatever their membership rows say.
        studies.addAll(em.createNamedQuery("Study.findByCreator", Study.class).setParameter("creator", u).getResultList());

        return Response.ok(new GenericEntity<Collection<Study>>(studies) {
        }).build();
    }

    @GET
    @Path("unclaimed")
    public Response retrieveUnclaimedStudies(@PathParam("id") String id) {
        validateUser();

        Collection<Study> unclaimedStudies = new ArrayList<>();
        // Loads every study and filters in memory with isUnclaimed, so the cost grows with the
        // total number of studies.
        for (Study s : em.createNamedQuery("Study.findAll", Study.class).getResultList()) {
            if (s.isUnclaimed()) {
                unclaimedStudies.add(s);
            }
        }

        return Response.ok(new GenericEntity<Collection<Study>>(unclaimedStudies) {
        }).build();
    }

    @GET
    @Path("study/{id}/SPDocumentSite")
    @Produces(MediaType.TEXT_PLAIN)
    public String getStudySPDocumentSite(@PathParam("id") String id) {
        validateUser();

        // Returns plain text: the result of sp.getDocumentSiteUrl for the study found by assigned
        // ID.
        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        return sp.getDocumentSiteUrl(s);
    }

    @POST
    @Path("study/{id}/SPDocumentSite")
    @Consumes()
    public void updateSPDocumentSitePermissions(@PathParam("id") String id) {
        validateUser();

        // Looks up the study and passes it to sp.updateFolderPermissions; the POST takes any media
        // type and returns nothing.
        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        sp.updateFolderPermissions(s);
    }

    @GET
    @Path("study/{id}/parentstudy")
    public Response retrieveStudyParent(@PathParam("id") String id) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();

        User user = getCurrentUser();
        // The caller needs view access to both the child and its parent before the parent is
        // returned.
        authorize(user, Authenticated.Access.VIEW, s);
        authorize(user, Authenticated.Access.VIEW, s.getParentStudy());

        return Response.ok(s.getParentStudy()).build();
    }

    @POST
    @Path("study/{id}/parentstudy/{pid}")
    public void setStudyParent(@PathParam("id") String id, @PathParam("pid") String pid) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        Study p = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", pid).getSingleResult();

        User user = getCurrentUser();
        // Changing the parent requires modify access on the child but only view access on the
        // parent.
        authorize(user, Authenticated.Access.MODIFY, s);
        authorize(user, Authenticated.Access.VIEW, p);

        // The study is a managed entity, so the new parent is written when the container
        // transaction commits; no persist or flush is needed.
        s.setParentStudy(p);
    }

    @GET
    @Path("study/{id}/members")
    public Response retrieveMembers(@PathParam("id") String id) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        authorize(getCurrentUser(), Authenticated.Access.VIEW, s);
        // Returns the study's membership rows wrapped so the JSON writer keeps the Study_Members
        // element type.
        return Response.ok(new GenericEntity<Collection<Study_Members>>(s.getStudyMembersCollection()) {
        }).build();
    }

    @POST
    @Path("study/{id}/members/{uid}")
    public void setMembers(Study_Members sm, @PathParam("id") String id, @PathParam("uid") Integer uid) {
        validateUser();

        // Clearing the ID makes addOrUpdateMember take its new-member branch, so this endpoint
        // only ever adds a row.
        sm.setStudy_MembersID(null);
        // The user comes from the path's uid as a reference, replacing any user in the body.
        sm.setUser(em.getReference(User.class, uid));
        addOrUpdateMember(id, sm);
    }

    /* --------------------------------------------------------------------------------------------------------------
     *     Inner Class - CommitteeIncumbents holding the reviewers of one committee for a given study
     * -------------------------------------------------------------------------------------------------------------- */
    private class CommitteeIncumbents {

        /**
         * Committee name; set by the validating constructor, or, after the no-argument
         * constructor, taken from the first added incumbent that carries one.
         */
        private String committee;
        /**
         * Single slot: a second administrator added for the same committee replaces the first.
         */
        private CommitteeIncumbent administrator = null;
        /**
         * Single slot with the same last-one-wins rule as the administrator.
         */
        private CommitteeIncumbent primaryReviewer = null;
        /**
         * CommitteeIncumbent does not override equals or hashCode, so this set keeps every
         * instance added, even two for the same user.
         */
        private HashSet<CommitteeIncumbent> assignedReviewers = new HashSet<>();

        /**
         * Accepts only committees that CommitteeType.isValid approves; anything else ends the
         * request with a not-found ServiceException.
         */
        public CommitteeIncumbents(String c) {
            srLogz.debug("CommitteeIncumbents constructor: committee: |{}|", c);
            if (CommitteeType.isValid(c)) {
                this.committee = c;
            } else {
                throw ServiceException.notFound();
            }
        }

        /**
         * Leaves the committee null until addCI adopts one from an incumbent.
         */
        public CommitteeIncumbents() {
            srLogz.debug("CommitteeIncumbents constructor: committee: NONE");
            this.committee = null;
        }

        public String getCommittee() {
            return committee;
        }

        public CommitteeIncumbent getAdministrator() {
            return administrator;
        }

        public CommitteeIncumbent getPrimaryReviewer() {
            return primaryReviewer;
        }

        public HashSet<CommitteeIncumbent> getAssignedReviewers() {
            return assignedReviewers;
        }

        /**
         * Linear scan that returns the role of the first assigned reviewer with this SPUser ID, or
         * null; a null argument matches nobody since Integer.equals(null) is false.
         */
        public String roleIfAssignedReviewerContains(Integer spUserId) {
            String returnValue = null;

            for (CommitteeIncumbent ci : assignedReviewers) {
                if (ci.getSPUser().equals(spUserId)) {
                    returnValue = ci.getRole();
                    break;
                }
            }

            return returnValue;
        }

        /**
         * Adopts the incumbent's committee when none is set, then files the incumbent by substring
         * match on its role.
         */
        public void addCI(String role, CommitteeIncumbent ci) {
            if (this.committee == null) {
                String c = ci.getCommittee();
                if (c != null) {
                    this.committee = c;
                }
            }
            srLogz.debug("committeeIncumbents.addCI: committee = |{}| role = |{}| ci = |{}|",
                    this.committee, role, ci);

            /* StudyMemberRoles check already done in the constructor, so roles only be one of the following */
            if (role.contains(StudyMemberRoles.STUDYADMINISTRATOR)) {
                // Administrator is tested first, then primary reviewer, then assigned reviewer, so
                // a role string containing more than one of these markers lands in the first slot
                // that matches.
                this.administrator = ci;
            } else if (role.contains(StudyMemberRoles.PRIMARYREVIEWER)) {
                this.primaryReviewer = ci;
            } else if (role.contains(StudyMemberRoles.ASSIGNEDREVIEWER)) {
                assignedReviewers.add(ci);
            } else {
                // A role matching none of the three markers ends the request with not found.
                throw ServiceException.notFound();
            }
        }

        @Override
        public String toString() {
            // Shows the committee and the two single slots; the assigned reviewers are left out.
            StringBuilder sb = new StringBuilder();
            sb.append(" committee: |" + (committee == null ? "null" : committee));
            sb.append(" | administrator: |" + (administrator == null ? "null" : administrator.toString()));
            sb.append(" | primaryReviewer: |" + (primaryReviewer == null ? "null" : primaryReviewer.toString()) + "|");
            return sb.toString();
        }
    }

    /* --------------------------------------------------------------------------------------------------------------
     *     Inner Class - CommitteeIncumbent assigned to each reviewer of facility committees for a given study
     * -------------------------------------------------------------------------------------------------------------- */
    private class CommitteeIncumbent {

        /**
         * Committee name, checked by CommitteeType.isValid in the constructor.
         */
        private String committee;
        /**
         * Full role string, checked by StudyMemberRoles.isRoleValid in the constructor.
         */
        private String role;
        /**
         * Copied from the member's user at construction; unboxing into an int means a user with a
         * null SPUser makes the constructor throw NullPointerException.
         */
        private int spUserId;
        /**
         * The membership row this incumbent came from; insertMember passes it to determineRemoval
         * as the row to update or replace.
         */
        private Study_Members studyMember;

        public CommitteeIncumbent(String c, String r, Study_Members sm) {
            // The debug call dereferences the member's user before any validation, so a member
            // without a user fails here.
            srLogz.debug("CommitteeIncumbent constructor: committee: |{}|, role: |{}| sm.spUser: |{}| sm.displayName: |{}|", c, r, sm.getUser().getSPUser(), sm.getUser().getDisplayName());
            if (CommitteeType.isValid(c)) {
                this.committee = c;
            } else {
                throw ServiceException.notFound();
            }

            // Unknown roles come back as NOMATCH and end the request with not found.
            if (StudyMemberRoles.isRoleValid(r).equals(StudyMemberRoles.NOMATCH)) {
                throw ServiceException.notFound();
            } else {
                this.role = r;
            }
            this.studyMember = sm;
            this.spUserId = sm.getUser().getSPUser();
        }

        public String getCommittee() {
            return committee;
        }

        public String getRole() {
            return role;
        }

        public Study_Members getStudyMember() {
            return studyMember;
        }

        /**
         * Boxes the stored int so callers can compare with Integer.equals.
         */
        public Integer getSPUser() {
            return spUserId;
        }

        public boolean isAdministrator() {
            // The three predicates use the same substring tests as addCI.
            return role.contains(StudyMemberRoles.STUDYADMINISTRATOR);
        }

        public boolean isPrimaryReviewer() {
            return role.contains(StudyMemberRoles.PRIMARYREVIEWER);
        }

        public boolean isAssignedReviewer() {
            return role.contains(StudyMemberRoles.ASSIGNEDREVIEWER);
        }

        @Override
        public String toString() {
            return " committee: |" + committee + "| role: |" + role
                    + "| spUserId: |" + spUserId + "| studyMember: |"
                    + studyMember.toString() + "|";
        }
    }

    /* --------------------------------------------------------------------------------------------------------------
     *     Inner Class - Local reviewers of a facility for a given study
     * --------------------------------------------------------------------------------------------------------------
     */
    
    private class FacilityLocalReviewers {

        /**
         * Holder of the facility's liaison reviewer role; starts null and is filled by the
         * constructor or directly by insertMember.
         */
        private FacilityLocalSiteReviewer liaisonReviewer = null;
        /**
         * Holder of the facility's local site investigator role, filled the same way as the
         * liaison slot.
         */
        private FacilityLocalSiteReviewer localSiteInvestigator = null;
        /**
         * Facility name, taken from the first word of the member's role.
         */
        private String facility = null;

        /**
         * Puts the first reviewer seen for a facility into the slot its role suffix names; the
         * other slot stays null until insertMember assigns the field directly.
         */
        public FacilityLocalReviewers(String f, FacilityLocalSiteReviewer flsr) {
            this.facility = f;
            if (flsr.getRole().endsWith(StudyMemberRoles.LIAISONREVIEWER.toString()) ) {
                this.liaisonReviewer = flsr;
            } else if (flsr.getRole().endsWith(StudyMemberRoles.LOCALSITEINVESTIGATOR.toString())) {
                this.localSiteInvestigator = flsr;
            } else {
                // A role ending in neither facility suffix ends the request with not found.
                throw ServiceException.notFound();
            }
        }

        public FacilityLocalSiteReviewer getFacilityLocalSiteInvestigator() {
            return this.localSiteInvestigator;
        }

        public FacilityLocalSiteReviewer getFacilityLiaisonReviewer() {
            return this.liaisonReviewer;
        }

        public String getFacility() {
            return this.facility;
        }
        
        /**
         * True when either filled slot belongs to this SPUser ID; empty slots are skipped so they
         * cannot cause a NullPointerException.
         */
        public boolean contains(int spUserId) {
            boolean rv = false;
            if ((this.liaisonReviewer != null) && (this.liaisonReviewer.getSPUserId().intValue() == spUserId))
                rv = true;

            if ( (this.localSiteInvestigator != null) &&  (this.localSiteInvestigator.getSPUserId().intValue() == spUserId) )
                rv = true;
        
            return rv;
        }            
            
        @Override
        public String toString() {
            // Prints "null" for an empty slot instead of calling toString on it.
            StringBuilder sb = new StringBuilder();
            sb.append("Facility: " + facility);
            if (this.liaisonReviewer != null) {
                sb.append(" LiaisonReviewer: " + liaisonReviewer.toString());
            } else {
                sb.append(" LiaisonReviewer: null");
            }

            if (this.localSiteInvestigator != null) {
                sb.append(" LocalSiteInvestigator: " + localSiteInvestigator.toString());
            } else {
                sb.append(" LocalSiteInvestigator: null");
            }
            return sb.toString();
        }
    }

    /* --------------------------------------------------------------------------------------------------------------
     *     Inner Class - FacilityLocalSiteReviewer mapped to each role under each facility for a given study
     * --------------------------------------------------------------------------------------------------------------
     */
    private class FacilityLocalSiteReviewer {

        /**
         * Facility name parsed by insertMember from the first word of the role.
         */
        private String facility;
        private String role;
        private int spUserId;
        private Study_Members sm;

        public FacilityLocalSiteReviewer(String f, Study_Members sm) {
            this.facility = f;
            this.sm = sm;
            // The role is copied once from the membership, so later changes to that row are not
            // seen here.
            this.role = sm.getMemberRole();
            // Unboxed from the user's SPUser, so a null SPUser throws NullPointerException here.
            this.spUserId = sm.getUser().getSPUser();
        }

        public String getFacility() {
            return this.facility;
        }

        public String getRole() {
            return this.role;
        }

        public Integer getSPUserId() {
            return this.spUserId;
        }

        public Study_Members getStudyMembers() {
            return this.sm;
        }

        @Override
        public String toString() {
            // Reads the display name through the membership at call time, unlike the fields copied
            // at construction.
            return "Facility: |" + facility
                    + "| role: |" + role
                    + "| spUserId: |" + spUserId
                    + "| displayName: |" + sm.getUser().getDisplayName()
                    + "|";
        }
    }

    /* --------------------------------------------------------------------------------------------------------------
     *     insertMember - adds or updates a study member in a given role, removing conflicting role holders
     * --------------------------------------------------------------------------------------------------------------
     */
    
    @POST
    @Path("study/{id}/insertmember")
    public void insertMember(@PathParam("id") String id, Study_Members sm) {
        // The method checks the request, groups the study's current rows, deletes the rows the new
        // role conflicts with, and then updates an existing row or creates a new one.
        validateUser();

        // The incoming member must carry a user; without one the request ends with not found.
        if ((sm.getUser() == null)
                || ((sm.getUser().getSPUser() != null) && sm.getUser().getSPUser().equals("none"))) {
            srLogz.debug("insertMember: study/{}/insertmember, studyMember user is NULL or has no SPUser", id);
            throw ServiceException.notFound();
        }

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        // Changing membership requires modify access to the study.
        authorize(getCurrentUser(), Authenticated.Access.MODIFY, s);
        srLogz.debug("insertMember: study/{}/insertmember, studyMember: {}", id, sm);

        srLogz.debug("insertMember: AUTHORIZED currentUser: {}", getCurrentUser().getDisplayName());

        /* Group the study members by SPUserId, and the reviewers by committee and by facility */
        Map<Integer, ArrayList<Study_Members>> smc = new HashMap<Integer, ArrayList<Study_Members>>();
        // Keyed by committee, the first word of the role, and filled only with administrator,
        // primary reviewer and assigned reviewer rows.
        HashMap<String, CommitteeIncumbents> committeeIncumbentsMap = new HashMap<String, CommitteeIncumbents>();
        // Keyed by facility, the first word of a liaison reviewer or local site investigator role.
        HashMap<String, FacilityLocalReviewers> facilityReviewersMap = new HashMap<String, FacilityLocalReviewers>();
        // If several rows hold the principal investigator role, the last one met in the collection
        // is kept; the co-principal slot follows the same rule.
        Study_Members currentPI = null;
        Study_Members currentCoPI = null;
        // The existing row that the final step overwrites when updateAction ends up true.
        Study_Members currentTargetSMForUpdate = null;

        /* Find the existing studyMember from the Collection */
        Collection<Study_Members> studyMemberCollection = s.getStudyMembersCollection();
        // Chooses the final step: true overwrites currentTargetSMForUpdate, false creates and adds
        // a new row.
        boolean updateAction = false;

        // The role must be one StudyMemberRoles.isRoleValid recognizes; otherwise the request ends
        // with not found.
        if ((sm.getUser() == null) || (sm.getMemberRole() == null)
                || StudyMemberRoles.isRoleValid(sm.getMemberRole()).equals(StudyMemberRoles.NOMATCH)) {
            srLogz.debug("insertMember: The {} with SPUserId ({}) and name {} was not found in the RAMS database User table. The user needs to register "
                            + "with with RAMS by logging in and starting an application.",
                    sm.getMemberRole(), sm.getUser().getSPUser(), sm.getUser().getLoginName());
            throw ServiceException.notFound();
        }

        /* Look the target member up by login name */
        sp.getUserByLoginName(sm.getUser().getLoginName());
        // The client's user object is replaced with the one returned for its login name, so every
        // SPUser comparison below uses that record.
        User usr = getOrUpdateOrCreateUser(sm.getUser().getLoginName());
        sm.setUser(usr);

        /* Get the SPUserId to start the comparison */
        int SPUserId = sm.getUser().getSPUser();

        // Example: a role of the form "X Y Z" gives the committee or facility key "X", while a
        // one-word role is its own key.
        String smTargetRole = sm.getMemberRole();
        String smCommittee = smTargetRole.split(" ")[0]; // the whole role when it is one word
        srLogz.debug("insertMember: smTargetRole: {} smCommittee: {}", smTargetRole, smCommittee);

        /* Walk the studyMemberColletion and arrange the members by SPUserId inside a HashMap and by committee 
         * for the administrator and primary reviewer inside a HashMap studyMemberCollectionMap 
         */
        srLogz.debug("insertMember: STUDY MEMBER COLLECTION - No of Members: {}", studyMemberCollection.size());
        // One pass sorts every current row three ways: by SPUser into smc, by committee into
        // committeeIncumbentsMap, and by facility into facilityReviewersMap.
        for (Study_Members smi : studyMemberCollection) {
            srLogz.debug("insertMember: adding {} to SMC", smi);
            Integer smiSPUserId = smi.getUser().getSPUser();

            // Rows are grouped per user, so a user holding two roles maps to a list of two rows;
            // putting the same list back leaves the map unchanged.
            if (smc.containsKey(smiSPUserId) && (smc.get(smiSPUserId) != null)) {
                ArrayList<Study_Members> alSM = smc.get(smiSPUserId);
                alSM.add(smi);
                smc.put(smiSPUserId, alSM);
            } else {
                ArrayList<Study_Members> alSM = new ArrayList<Study_Members>();
                alSM.add(smi);
                smc.put(smiSPUserId, alSM);
            }

            /* Build a HashMap of facility and roles */
            String facility = null;
            String smiMemberRole = smi.getMemberRole();

            // Exact matches for the two investigator roles are tested before the suffix tests, so
            // those rows never enter the committee or facility maps.
            if (smiMemberRole.equals(StudyMemberRoles.PRINCIPALINVESTIGATOR.toString())) {
                srLogz.debug("insertMember: adding {} to currentPI", smi);
                currentPI = smi;
            } else if (smiMemberRole.equals(StudyMemberRoles.COPRINCIPALINVESTIGATOR.toString())) {
                srLogz.debug("insertMember: adding {} to currentCoPI", smi);
                currentCoPI = smi;
            } else if (smiMemberRole.endsWith(StudyMemberRoles.STUDYADMINISTRATOR) ||
                    smiMemberRole.endsWith(StudyMemberRoles.PRIMARYREVIEWER) ||
                    smiMemberRole.endsWith(StudyMemberRoles.ASSIGNEDREVIEWER)) {
                    // The committee is the role's first word, or the whole role when it contains
                    // no space.
                    String r = smiMemberRole;
                    String c = r;
                    if (r.indexOf(' ') != -1) {
                    /* The committee is the first word of the role */
                    c = r.substring(0, r.indexOf(' '));
                }
                
                srLogz.debug("insertMember: adding {} to CommitteeIncumbent for Committee |{}| and role |{}|", smi, c, r);
                // Building the incumbent validates the stored row's committee and role, so one
                // stored row with an unknown committee makes the whole insert fail with not found.
                CommitteeIncumbent ci = new CommitteeIncumbent(c, r, smi);
                CommitteeIncumbents committeeIncumbents;
                if (committeeIncumbentsMap.containsKey(c)) {
                    committeeIncumbents = committeeIncumbentsMap.get(c);
                } else {
                    committeeIncumbents = new CommitteeIncumbents(c);
                }
                // The same CommitteeIncumbents object is updated and put back, so later rows of
                // the same committee accumulate in one entry.
                committeeIncumbents.addCI(r, ci);
                committeeIncumbentsMap.put(c, committeeIncumbents);
            } else if (smiMemberRole.endsWith(StudyMemberRoles.LIAISONREVIEWER.toString())
                    || smiMemberRole.endsWith(StudyMemberRoles.LOCALSITEINVESTIGATOR.toString())) {
                // Facility roles without a space have no facility word and are left out of
                // facilityReviewersMap.
                if (smiMemberRole.indexOf(' ') != -1) {
                    /* The facility is the first word of the role */
                    facility = smiMemberRole.substring(0, smiMemberRole.indexOf(' '));
                    srLogz.debug("insertMember: adding {} to FacilityLocalSiteReviewer for Facility |{}| and role |{}|", smi, facility, smiMemberRole);
                    FacilityLocalSiteReviewer flsr = new FacilityLocalSiteReviewer(facility, smi);

                    FacilityLocalReviewers flr = null;
                    // When the facility already has an entry, the new row goes straight into its
                    // slot by suffix and replaces whatever that slot held.
                    if (facilityReviewersMap.containsKey(facility)) {
                        flr = facilityReviewersMap.get(facility);
                        /* The facility's other local reviewer joins its entry */
                        if (smiMemberRole.endsWith(StudyMemberRoles.LIAISONREVIEWER.toString())) {
                            flr.liaisonReviewer = flsr;
                        } else {
                            flr.localSiteInvestigator = flsr;
                        }
                    } else {
                        flr = new FacilityLocalReviewers(facility, flsr);
                    }
                    facilityReviewersMap.put(facility, flr);
                }
            }
        }

        /* Map all users by SPUserId */
        Map<Integer, User> uc = new HashMap<Integer, User>();
        // Maps every user by SPUser; the branches below read it only to fill their debug messages,
        // but those arguments are evaluated whatever the log level.
        for (User ui : em.createNamedQuery("User.findAll", User.class).getResultList()) {
            uc.put(ui.getSPUser(), ui);
        }

        /* Display the Members Map - Start */

        srLogz.debug("insertMembers: SMC - No. of Members {}", smc.size());
        // Debug listing only: iterating smc and committeeIncumbentsMap here changes neither map.
        Iterator<Map.Entry<Integer, ArrayList<Study_Members>>> it = smc.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ArrayList<Study_Members>> pair = it.next();
            ArrayList<Study_Members> pvMembers = pair.getValue();
            Iterator<Study_Members> alIterator = pvMembers.iterator();
            while (alIterator.hasNext()) {
                srLogz.debug("insertMembers: smc.sm(key) = |{}| smc.sm(value) = |{}|", pair.getKey(), alIterator.next());
            }
        }
        srLogz.debug("insertMembers: SMC - END");

        srLogz.debug("insertMembers: COMMITTEEINCUMBENTS - No. of Members {}", committeeIncumbentsMap.size());
        srLogz.debug("insertMembers: currentPI: {}", currentPI);
        
        if (currentCoPI != null) {
            srLogz.debug("insertMembers: currentCoPI: {}", currentCoPI);
        } else {
            srLogz.debug("insertMembers: currentCoPI: IS NULL");
        }
        
        Iterator<Map.Entry<String, CommitteeIncumbents>> cimIT = committeeIncumbentsMap.entrySet().iterator();
        while (cimIT.hasNext()) {
            Map.Entry<String, CommitteeIncumbents> pair = cimIT.next();
            srLogz.debug("insertMembers: cis.sm(key) = |{}| cis.sm(value) = |{}|", pair.getKey(), pair.getValue());
        }
        srLogz.debug("insertMembers: COMMITTEEINCUMBENTS - END");

        /* Display the Members Map - END */

        Integer incomingSPUserId = sm.getUser().getSPUser();
        // Holds the same string as smTargetRole; the investigator and administrator branches test
        // this name and the later branches test smTargetRole.
        String incomingRole = sm.getMemberRole();
        ArrayList<String> removeAllRoles = new ArrayList<String>();
        // "all" in position 0 makes removeStudyMember delete every row of the incoming user, so an
        // investigator keeps no other role in the study.
        removeAllRoles.add("all");
        // Specific roles to delete; removeStudyMember reads a sentinel only in position 0, so
        // roles added with add(0, ...) displace it.
        ArrayList<String> rolesToRemove = new ArrayList<String>();

        /* 
         * Check Incoming StudyMember vs the Members Map to see if they already exist. Can't use Contains because the incoming
         * user doesn't have a StudyMemberID. 
         */
        if (incomingRole.equals(StudyMemberRoles.PRINCIPALINVESTIGATOR.toString())) {
            // Same user already principal investigator: overwrite that row. No current one: delete
            // all of the incoming user's rows and add a new row. A different holder: delete the
            // holder's investigator row and every row of the incoming user.
            if (currentPI != null && incomingSPUserId.equals(currentPI.getUser().getSPUser())) {
                updateAction = true;
                currentTargetSMForUpdate = currentPI;
            } else if (currentPI == null) {

                // New addition
                removeTargetRoleAndSelf(id, null, sm, removeAllRoles, s);
            } else {
                // A new PI replaces the one in the collection.
                removeTargetRoleAndSelf(id, currentPI, sm, removeAllRoles, s);
            }
        } else if (incomingRole.equals(StudyMemberRoles.COPRINCIPALINVESTIGATOR.toString())) {
            // Same three cases as the principal investigator branch, applied to the co-principal
            // role.
            if (currentCoPI != null && incomingSPUserId.equals(currentCoPI.getUser().getSPUser())) {
                updateAction = true;
                currentTargetSMForUpdate = currentCoPI;
            } else if (currentCoPI == null) {
                // New addition
                removeTargetRoleAndSelf(id, null, sm, removeAllRoles, s);
            } else {
                removeTargetRoleAndSelf(id, currentCoPI, sm, removeAllRoles, s);
            }

        } else if (incomingRole.equals(StudyMemberRoles.IACUCSTUDYADMINISTRATOR.toString())
                || incomingRole.equals(StudyMemberRoles.IRBSTUDYADMINISTRATOR.toString())
                || incomingRole.equals(StudyMemberRoles.RDCSTUDYADMINISTRATOR.toString())
                || incomingRole.equals(StudyMemberRoles.SRSSTUDYADMINISTRATOR.toString())
                || incomingRole.equals(StudyMemberRoles.SC1STUDYADMINISTRATOR.toString())
                || incomingRole.equals(StudyMemberRoles.SC2STUDYADMINISTRATOR.toString())
                || incomingRole.equals(StudyMemberRoles.SC3STUDYADMINISTRATOR.toString())) {

            // When the committee has no incumbents yet nothing is deleted and a new administrator
            // row is created at the end.
            if (committeeIncumbentsMap.containsKey(smCommittee)) {
                srLogz.debug("insertMember: FOUND IN SMC, USER FOUND [{} {}],  "
                        + "TARGET ROLE STUDY ADMINISTRATOR FOUND: |{}| smCommittee FOUND: |{}|",
                        uc.get(SPUserId), uc.get(SPUserId).getDisplayName(), smTargetRole, smCommittee);

                // A user keeps one role per committee: if the incoming user is the committee's
                // primary reviewer, or else one of its assigned reviewers, that role is queued for
                // deletion.
                if ((committeeIncumbentsMap.get(smCommittee).getPrimaryReviewer() != null)
                        && committeeIncumbentsMap.get(smCommittee).getPrimaryReviewer().getSPUser().equals(incomingSPUserId)) {
                    rolesToRemove.add(0, committeeIncumbentsMap.get(smCommittee).getPrimaryReviewer().getRole());
                } else if ((committeeIncumbentsMap.get(smCommittee).roleIfAssignedReviewerContains(incomingSPUserId)) != null) {
                    rolesToRemove.add(0, committeeIncumbentsMap.get(smCommittee).roleIfAssignedReviewerContains(incomingSPUserId));
                }
                
                // determineRemoval returns true only when the current administrator is the
                // incoming user, in which case that row is overwritten and the queued role is left
                // in place.
                if (committeeIncumbentsMap.get(smCommittee).getAdministrator() != null 
                        && committeeIncumbentsMap.get(smCommittee).getAdministrator().getStudyMember() != null) {
                    currentTargetSMForUpdate = committeeIncumbentsMap.get(smCommittee).getAdministrator().getStudyMember();
                    updateAction = determineRemoval(id, currentTargetSMForUpdate, sm, rolesToRemove, s);
                } else {
                    // No administrator yet: only the incoming user's queued role, if any, is
                    // deleted; an empty list deletes nothing.
                    determineRemoval(id, null, sm, rolesToRemove, s);
                }
            }
        } else if (smTargetRole.equals(StudyMemberRoles.IACUCPRIMARYREVIEWER.toString())
                || smTargetRole.equals(StudyMemberRoles.IRBPRIMARYREVIEWER.toString())
                || smTargetRole.equals(StudyMemberRoles.RDCPRIMARYREVIEWER.toString())
                || smTargetRole.equals(StudyMemberRoles.SRSPRIMARYREVIEWER.toString())
                || smTargetRole.equals(StudyMemberRoles.SC1PRIMARYREVIEWER.toString())
                || smTargetRole.equals(StudyMemberRoles.SC2PRIMARYREVIEWER.toString())
                || smTargetRole.equals(StudyMemberRoles.SC3PRIMARYREVIEWER.toString())) {

            /* If CommitteeIncumbent already exists */
            if (committeeIncumbentsMap.containsKey(smCommittee)) {
                // Mirror of the administrator branch: a user who is this committee's administrator
                // or one of its assigned reviewers has that role queued for deletion.
                srLogz.debug("insertMember: FOUND IN SMC, USER FOUND [{} {}], TARGET ROLE PRIMARY REVIEWER FOUND: |{}| smCommittee FOUND: |{}|",
                        uc.get(SPUserId), uc.get(SPUserId).getDisplayName(), smTargetRole, smCommittee);

                /* The incoming user already holds another role in this committee */
                if ((committeeIncumbentsMap.get(smCommittee).getAdministrator() != null) 
                        && committeeIncumbentsMap.get(smCommittee).getAdministrator().getSPUser().equals(incomingSPUserId)) {
                    rolesToRemove.add(0, committeeIncumbentsMap.get(smCommittee).getAdministrator().getRole());
                } else if (committeeIncumbentsMap.get(smCommittee).roleIfAssignedReviewerContains(incomingSPUserId) != null) {
                    rolesToRemove.add(0, committeeIncumbentsMap.get(smCommittee).roleIfAssignedReviewerContains(incomingSPUserId));
                }
 
                if ((committeeIncumbentsMap.get(smCommittee).getPrimaryReviewer() != null) 
                        && (committeeIncumbentsMap.get(smCommittee).getPrimaryReviewer().getStudyMember() != null)) {
                    // Same user as the current primary reviewer overwrites that row; a different
                    // user replaces it, deleting the old holder's row first.
                    currentTargetSMForUpdate = committeeIncumbentsMap.get(smCommittee).getPrimaryReviewer().getStudyMember();
                    updateAction = determineRemoval(id, currentTargetSMForUpdate, sm, rolesToRemove, s);
                } else {
                    determineRemoval(id, null, sm, rolesToRemove, s);
                }
                
            } else {
                // Committee not in the map: nothing is deleted and a new primary reviewer row is
                // created at the end.
                srLogz.debug("insertMember: FOUND IN SMC, USER FOUND [{} {}], TARGET ROLE PRIMARY REVIEWER FOUND: |{}| smCommittee NOT FOUND: |{}|",
                        uc.get(SPUserId), uc.get(SPUserId).getDisplayName(), smTargetRole, smCommittee);

            }
        
        } else if (smTargetRole.endsWith(StudyMemberRoles.LIAISONREVIEWER.toString())) {
            /* LIAISONREVIEWER */
            String facility = smTargetRole.substring(0, smTargetRole.indexOf(' '));
            // Only a facility that already has a local reviewer is checked; an unseen facility
            // gets a new liaison row with no deletions.
            if (facilityReviewersMap.containsKey(facility) ) {
                srLogz.debug("insertMember: FOUND IN SMC, USER FOUND [{} {}], TARGET ROLE LIAISONREVIEWER REVIEWER FOUND: |{}| facility FOUND: |{}|",
                        uc.get(SPUserId), uc.get(SPUserId).getDisplayName(), smTargetRole, facility);
                
                /* This is the other role */
                if ((facilityReviewersMap.get(facility).getFacilityLocalSiteInvestigator() != null) && 
                        facilityReviewersMap.get(facility).getFacilityLocalSiteInvestigator().getSPUserId().equals(incomingSPUserId)) {
                    FacilityLocalSiteReviewer flsr = facilityReviewersMap.get(facility).getFacilityLocalSiteInvestigator();
                    rolesToRemove.add(0, flsr.getRole());
                    srLogz.error("insertMember: incomingStudyMember |{} ({})| at facility |{}| in role |{}| is also in the |{}| role.",
                            flsr.getStudyMembers().getUser().getDisplayName(), flsr.getSPUserId(), facility, rolesToRemove.get(0));
                    throw ServiceException.forbidden();
                } else {
                    // The facility entry exists only through its investigator, so "useronly" lets
                    // removeStudyMember delete at most the incoming user's first row with this
                    // exact role.
                    if (facilityReviewersMap.get(facility).getFacilityLiaisonReviewer() == null) {
                        rolesToRemove.add("useronly");
                        determineRemoval(id, null, sm, rolesToRemove, s);
                    } else {
                        // The current liaison's role goes in position 0, so determineRemoval
                        // either overwrites that row for the same user or deletes it and the
                        // incoming user's matching row.
                        rolesToRemove.add(0, facilityReviewersMap.get(facility).getFacilityLiaisonReviewer().getRole());
                        currentTargetSMForUpdate = facilityReviewersMap.get(facility).getFacilityLiaisonReviewer().getStudyMembers();
                        updateAction = determineRemoval(id, currentTargetSMForUpdate, sm, rolesToRemove, s);
                    }
                }
                    
            }
            
        } else if (smTargetRole.endsWith(StudyMemberRoles.LOCALSITEINVESTIGATOR.toString())) {
            /* LOCALSITEINVESTIGATOR */
            String facility = smTargetRole.substring(0, smTargetRole.indexOf(' '));
            // Mirror of the liaison branch with the two facility roles swapped.
            if (facilityReviewersMap.containsKey(facility)) {
                srLogz.debug("insertMember: FOUND IN SMC, USER FOUND [{} {}], TARGET ROLE LOCALSITEINVESTIGATOR FOUND: |{}| facility FOUND: |{}|",
                        uc.get(SPUserId), uc.get(SPUserId).getDisplayName(), smTargetRole, facility);
                
                /* This is the other role */
                if ((facilityReviewersMap.get(facility).getFacilityLiaisonReviewer() != null) &&   
                        facilityReviewersMap.get(facility).getFacilityLiaisonReviewer().getSPUserId().equals(incomingSPUserId)) {
                    // Holding the liaison role at the same facility blocks this role with a
                    // forbidden exception.
                    FacilityLocalSiteReviewer flsr = facilityReviewersMap.get(facility).getFacilityLiaisonReviewer();
                    rolesToRemove.add(0, flsr.getRole());
                    srLogz.error("insertMember: incomingStudyMember |{} ({})| at facility |{}| in role |{}| is also in the |{}| role.",
                            flsr.getStudyMembers().getUser().getDisplayName(), flsr.getSPUserId(), facility, rolesToRemove.get(0));
                    throw ServiceException.forbidden();
                } else {
                    // No investigator yet at this facility: at most the incoming user's first row
                    // with this exact role is deleted.
                    if (facilityReviewersMap.get(facility).getFacilityLocalSiteInvestigator() == null) {
                        rolesToRemove.add("useronly");
                        determineRemoval(id, null, sm, rolesToRemove, s);
                    } else {
                        // An existing investigator is overwritten when it is the same user, and
                        // replaced otherwise.
                        rolesToRemove.add(0, facilityReviewersMap.get(facility).getFacilityLocalSiteInvestigator().getRole());
                        currentTargetSMForUpdate = facilityReviewersMap.get(facility).getFacilityLocalSiteInvestigator().getStudyMembers();
                        updateAction = determineRemoval(id, currentTargetSMForUpdate, sm, rolesToRemove, s);
                    }
                }
            } 
            
        } else if (smTargetRole.equals(StudyMemberRoles.STUDYMEMBER.toString())) {

            /* Study Members cannot have any other roles */
            rolesToRemove = new ArrayList<String>(0);
            String rt;
            // The user's rows are scanned until one decides the outcome; rows of other role types
            // do not stop the loop.
            Integer smcSPUserId = sm.getUser().getSPUser();
            if (smc.containsKey(smcSPUserId)) {
                Iterator<Study_Members> alIterator = smc.get(smcSPUserId).iterator();
                
                srLogz.debug("insertMember: Updating to STUDY MEMBER Role found. sm.User.SPUserId: |{}| with |{}| roles.",
                        smcSPUserId, smc.get(smcSPUserId).size());
                boolean found = false;
                while(alIterator.hasNext() && !found) {
                    Study_Members member = alIterator.next();

                    // An existing Study Member row is simply overwritten.
                    if (member.getMemberRole().equals(StudyMemberRoles.STUDYMEMBER.toString())) {
                        updateAction = true;
                        currentTargetSMForUpdate = member;

                        srLogz.debug("insertMember: SMC roles for spUserId: |{}|. old Role: |{}| new Role: |{}|", 
                                member.getUser().getSPUser(), member.getMemberRole(), sm.getMemberRole());
                        
                        found = true;
                    } else {
                        // Every other row is classified by role type; an unmapped role ends the
                        // request with not found.
                        rt = StudyMemberRoles.getRoleTypeMapEntry(member.getMemberRole());
                        if (rt == null) {
                            srLogz.error("insertMember: Unable to determine roleType for role {}",member.getMemberRole());
                            throw ServiceException.notFound();
                        } else {
                            // An investigator row is deleted before the new Study Member row is
                            // created; because removeStudyMember gets a role list, any other
                            // member holding that exact role is deleted too.
                            if (rt.equals(StudyMemberRoles.PIORCOPIROLE)) {
                                updateAction = false;
                                currentTargetSMForUpdate = member;
                                srLogz.debug("insertMember: SMC roles for spUserId: |{}|. old Role: |{}| new Role: |{}|", 
                                        member.getUser().getSPUser(), member.getMemberRole(), sm.getMemberRole());
                                found = true;
                                /* Remove */
                                rolesToRemove.clear();
                                rolesToRemove.add(member.getMemberRole());
                                removeTargetRoleAndSelf(id, null, sm, rolesToRemove, s);
                            } else if (rt.equals(StudyMemberRoles.MANAGEPERSONNELROLE)) {
                                updateAction = true;
                                currentTargetSMForUpdate = member;
                                srLogz.debug("insertMember: SMC roles for spUserId: |{}|. old Role: |{}| new Role: |{}|", 
                                        member.getUser().getSPUser(), member.getMemberRole(), sm.getMemberRole());
                                found = true;
                                /* Remove */
                                rolesToRemove.clear();
                                rolesToRemove.add(member.getMemberRole());
                                removeTargetRoleAndSelf(id, null, sm, rolesToRemove, s);
                            } else {
                               /* If this is a C or F it cannot have a STUDYMEMBER role */
                                if ((rt.equals(StudyMemberRoles.FACILITYROLE))
                                    || (rt.equals(StudyMemberRoles.COMMITTEEROLE))) {
                                    srLogz.debug("insertMember: SMC roles for spUserId: |{}|. old Role: |{}| new Role: |{}|", 
                                            member.getUser().getSPUser(), member.getMemberRole(), sm.getMemberRole());
                                    srLogz.error("insertMember: Error trying to add a Study Member in a STUDYMEMBER role and they are already in "
                                        + "a facility or committee role. Remove them from the facility or committee role first and then add "
                                        + "them as a STUDYMEMBER.");
                                    throw ServiceException.forbidden();
                                }
                            }
                        }
                    }
                }
            } else {
                /* This user has no role in the study yet */
                updateAction = false;
                // A user with no rows gets an empty removal list, which deletes nothing, and a new
                // row is created.
                removeTargetRoleAndSelf(id, null, sm, rolesToRemove, s);
            }
        } else if (smTargetRole.endsWith(StudyMemberRoles.ASSIGNEDREVIEWER)) {
            /* Assigned reviewers are not handled here */
        } else {
            // Any other role becomes exclusive: every row in the study with exactly this role, the
            // incoming user's or anyone else's, is deleted before the new row is added.
            rolesToRemove = new ArrayList<String>();
            rolesToRemove.add(0, smTargetRole);
            removeTargetRoleAndSelf(id, null, sm, rolesToRemove, s);
        }

        /**
         *  Assign the input sm parameters to the selected study member and persist
         */
        Study_Members smi = null;
        // Update path reuses the existing managed row; otherwise a new row is created with the
        // current time.
        if (updateAction) {
            smi = currentTargetSMForUpdate;
        } else {
            smi = new Study_Members();
            smi.setCreatedAt(new Date());
        }
        // Every field except the ID and creation time is copied from the request, so an update
        // overwrites the role, flags, explanation and user of the chosen row.
        smi.setStudy(s);
        smi.setActiveMember(sm.isActiveMember());
        smi.setCoiRequired(sm.isCoiRequired());
        smi.setExplaination(sm.getExplaination());
        smi.setMemberRole(sm.getMemberRole());
        smi.setNotifications(sm.isNotifications());
        smi.setRemovedAt(sm.getRemovedAt());
        smi.setTeamMember(sm.isTeamMember());
        smi.setUser(sm.getUser());
        smi.setWritePermissions(sm.isWritePermissions());

        // Only a new row is added to the collection; an updated row is already in it.
        if (!updateAction) {
            s.getStudyMembersCollection().add(smi);
        }

        // persist has no effect on an already managed row; the flush writes the change and the
        // refresh reloads the study's collection before sp.updateFolderPermissions reads it.
        em.persist(smi);
        em.flush();
        em.refresh(s);

        sp.updateFolderPermissions(s);
        srLogz.debug("insertMember: Found studyMember in collection and update the studyMember.");

        return;
        
    } /* End of insertMember */

    /**
     * Example: when priorSM belongs to the incoming user nothing is deleted and true is returned;
     * with a null priorSM only the incoming user's listed roles go; otherwise priorSM's role is
     * deleted as well, and both removal cases return false.
     */
    private boolean determineRemoval(String id, Study_Members priorSM, Study_Members sm, 
                    ArrayList<String> rolesToRemove, Study s) {
        boolean updateAction = false;
        if (((priorSM != null) && (sm.getUser().getSPUser().equals(priorSM.getUser().getSPUser())))) {
            updateAction = true;
        }  else if (priorSM == null) {
            removeTargetRoleAndSelf(id, null, sm, rolesToRemove, s);
        } else {
            removeTargetRoleAndSelf(id, priorSM, sm, rolesToRemove, s);
        }
        
        return updateAction;
    }
    
    /* Removes the current holder of the role, and the given roles of the incoming member unless it is the same user */
    private void removeTargetRoleAndSelf(String id, Study_Members currentRoleHolder, Study_Members self, ArrayList<String> rolesToRemove, Study s) {
        srLogz.debug("removeTargetRoleAndSelf: study: {}, studyMembers(currentRoleHolder): {}, studyMembers(self): {}, rolesToRemove: {}.",
                id, currentRoleHolder, self, rolesToRemove);

        // The current holder loses only its own role, not the full rolesToRemove list;
        // removeStudyMember with that one-role list also deletes other users' rows carrying the
        // same role.
        if (currentRoleHolder != null) {
            ArrayList<String> replaceSpecificRole = new ArrayList<String>();
            replaceSpecificRole.add(currentRoleHolder.getMemberRole());

            srLogz.debug("removeTargetRoleAndSelf: REMOVING currentRoleHolder {} in roles {}", currentRoleHolder.getUser().getSPUser(), rolesToRemove);
            removeStudyMember(id, currentRoleHolder, replaceSpecificRole, s);
        }

        // When the holder and the incoming member are the same user the second deletion is
        // skipped, so a self-replacement keeps its other roles.
        if ((self != null) && ((currentRoleHolder == null) || ((currentRoleHolder != null) && !(self.getUser().getSPUser().equals(currentRoleHolder.getUser().getSPUser()))))) {
            srLogz.debug("removeTargetRoleAndSelf: REMOVING self in roles {}", rolesToRemove);
            removeStudyMember(id, self, rolesToRemove, s);
        }
    }

    @POST
    @Path("study/{id}/members")
    public void addOrUpdateMember(@PathParam("id") String id, Study_Members sm) {
        validateUser();

        // Same lookup and modify check as insertMember, but without any role-conflict handling.
        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        authorize(getCurrentUser(), Authenticated.Access.MODIFY, s);

        srLogz.debug("addOrUpdateMember: study/{}/members, studyMembers: {}", id, sm);

        srLogz.debug("addOrUpdateMember: AUTHORIZED currentUser: {}", getCurrentUser());

        srLogz.debug("addOrUpdateMember: Evaluation Criteria - sm.getUser: {}, sm.getStudy_MembersID: {}, \ns.getStudyMembersCollection: {}",
                sm.getUser(), sm.getStudy_MembersID(), s.getStudyMembersCollection());

        if (sm.getUser() != null) {
            // The client's user is replaced by a find on its usersID, which yields null when no
            // user has that ID.
            sm.setUser(em.find(User.class, sm.getUser().getUsersID()));
        }

        // No membership ID means a new row: it is linked to the study, stamped and added through
        // the study's collection rather than persisted on its own.
        if (sm.getStudy_MembersID() == null) {
            sm.setStudy(s);
            sm.setCreatedAt(new Date());
            s.getStudyMembersCollection().add(sm);

            // persist on the already managed study, then flush and refresh so the reloaded
            // collection is what sp.updateFolderPermissions reads.
            em.persist(s);
            em.flush();
            em.refresh(s);

            sp.updateFolderPermissions(s);

            srLogz.debug("addOrUpdateMember: Added studyMember to previously empty collection.");
        } else {
            /* Find the existing studyMember from the Collection */
            for (Study_Members search : s.getStudyMembersCollection()) {
                // Matches by Study_Members.equals and copies the editable fields onto the managed
                // row; its study link and creation time are kept.
                if (sm.equals(search)) {
                    search.setActiveMember(sm.isActiveMember());
                    search.setCoiRequired(sm.isCoiRequired());
                    search.setExplaination(sm.getExplaination());
                    search.setMemberRole(sm.getMemberRole());
                    search.setNotifications(sm.isNotifications());
                    search.setRemovedAt(sm.getRemovedAt());
                    search.setTeamMember(sm.isTeamMember());
                    search.setUser(sm.getUser());
                    search.setWritePermissions(sm.isWritePermissions());

                    em.persist(s);
                    em.flush();
                    em.refresh(s);

                    sp.updateFolderPermissions(s);

                    srLogz.debug("addOrUpdateMember: Found studyMember in collection and update the studyMember.");
                    // Returning here skips the fallback below, so a matched row is updated once
                    // and never duplicated.
                    return;
                }
            }
            // If we get here, we didn't find an equivalent member, create a new addition.
            sm.setStudy(s);
            sm.setCreatedAt(new Date());
            s.getStudyMembersCollection().add(sm);

            em.persist(s);
            em.flush();
            em.refresh(s);

            sp.updateFolderPermissions(s);

            srLogz.debug("addOrUpdateMember: studyMember NOT found in collection, to it was added.");
        }
    }

    @POST
    @Path("study/{id}/aomembers")
    public void addStudyMember(@PathParam("id") String id, Study_Members sm) {
        validateUser();

        // Same add-or-update logic as addOrUpdateMember under a different path and different log
        // labels.
        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        authorize(getCurrentUser(), Authenticated.Access.MODIFY, s);

        srLogz.debug("addStudyMember: study/{}/aomembers, studyMembers: {}", id, sm);

        srLogz.debug("addStudyMember: AUTHORIZED currentUser: {}", getCurrentUser());

        srLogz.debug("addStudyMember: Evaluation Criteria - sm.getUser: {}, sm.getStudy_MembersID: {}, \ns.getStudyMembersCollection: {}",
                sm.getUser(), sm.getStudy_MembersID(), s.getStudyMembersCollection());

        // As in addOrUpdateMember, the user is re-read by usersID and is null when that ID is
        // unknown.
        if (sm.getUser() != null) {
            sm.setUser(em.find(User.class, sm.getUser().getUsersID()));
        }

        if (sm.getStudy_MembersID() == null) {
            sm.setStudy(s);
            sm.setCreatedAt(new Date());
            s.getStudyMembersCollection().add(sm);

            em.persist(s);
            em.flush();
            em.refresh(s);

            sp.updateFolderPermissions(s);

            srLogz.debug("addStudyMember: Added studyMember to previously empty collection.");
        } else {
            /* Find the existing studyMember from the Collection */
            for (Study_Members search : s.getStudyMembersCollection()) {
                // Equality decides between updating an existing row and falling through to add the
                // posted member as new.
                if (sm.equals(search)) {
                    search.setActiveMember(sm.isActiveMember());
                    search.setCoiRequired(sm.isCoiRequired());
                    search.setExplaination(sm.getExplaination());
                    search.setMemberRole(sm.getMemberRole());
                    search.setNotifications(sm.isNotifications());
                    search.setRemovedAt(sm.getRemovedAt());
                    search.setTeamMember(sm.isTeamMember());
                    search.setUser(sm.getUser());
                    search.setWritePermissions(sm.isWritePermissions());

                    em.persist(s);
                    em.flush();
                    em.refresh(s);

                    sp.updateFolderPermissions(s);

                    srLogz.debug("addStudyMember: Found studyMember in collection and update the studyMember.");
                    return;
                }
            }
            // If we get here, we didn't find an equivalent member, create a new addition.
            sm.setStudy(s);
            sm.setCreatedAt(new Date());
            s.getStudyMembersCollection().add(sm);

            em.persist(s);
            em.flush();
            em.refresh(s);

            sp.updateFolderPermissions(s);

            srLogz.debug("addStudyMember: studyMember NOT found in collection, to it was added.");
        }
    }

    @POST
    @Path("study/{id}/removemembers")
    public void removeStudyMember(@PathParam("id") String id, Study_Members sm) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        authorize(getCurrentUser(), Authenticated.Access.MODIFY, s);
        srLogz.debug("removeStudyMember: study/{}/removemembers, studyMembers: {}", id, sm);

        srLogz.debug("removeStudyMember: AUTHORIZED currentUser: {}", getCurrentUser());

        ArrayList<String> rolesToRemove = new ArrayList<String>();
        // "useronly" limits the deletion to the first row of this user whose role equals the
        // posted role.
        rolesToRemove.add("useronly");
        removeStudyMember(id, sm, rolesToRemove, s);

        // Folder permissions are refreshed from the study after the row is gone; removeStudyMember
        // has already flushed the deletion.
        sp.updateFolderPermissions(s);

        srLogz.debug("removeStudyMember: studyMember removed from collection.");

    /* end of removeStudyMember */
    }

    /**
     * Rules: for the member's own user, "useronly" first deletes the first row with the member's
     * role and stops the scan, "all" first deletes every row, and otherwise rows whose role is
     * listed are deleted. For other users, an empty list or "all" keeps their rows, and otherwise
     * rows with a listed role are deleted.
     */
    private void removeStudyMember(String id, Study_Members sm, ArrayList<String> rolesToRemove, Study s) {

        Collection<Study_Members> smc = s.getStudyMembersCollection();
        ArrayList<Study_Members> membersToDelete = new ArrayList<Study_Members>();
        // Users are matched by SPUser, not by membership ID, so every row of the same person is
        // considered.
        Integer smSPUserId = sm.getUser().getSPUser();
        for(Study_Members member : smc) {
            if (member.getUser().getSPUser().equals(smSPUserId)) {
                if (!rolesToRemove.isEmpty() && rolesToRemove.get(0).equals("useronly")
                        && member.getMemberRole().equals(sm.getMemberRole())) {
                    membersToDelete.add(member);
                    // break ends the scan of the whole collection, so "useronly" deletes at most
                    // one row.
                    break;
                } else if (!rolesToRemove.isEmpty() && rolesToRemove.get(0).equals("all")) {
                    membersToDelete.add(member);
                } else {    /* Remove the listed role(s) */
                    for (Iterator<String> it = rolesToRemove.iterator(); it.hasNext();) {
                        if (member.getMemberRole().equals(it.next())) {
                            membersToDelete.add(member);
                        }
                    }
                }
            }  else if ((rolesToRemove.isEmpty()) || rolesToRemove.get(0).equals("all")) {
                // Skip this member
            } else {
                for (Iterator<String> it = rolesToRemove.iterator(); it.hasNext();) {
                    if (member.getMemberRole().equals(it.next())) {
                        membersToDelete.add(member);
                    }
                }
            }
            
        }
        
        // Deletion waits until the scan is over, because removing from the collection while
        // iterating it would throw ConcurrentModificationException.
        for(Study_Members member : membersToDelete) {
            s.getStudyMembersCollection().remove(member);
            em.remove(member);
        }
        em.flush(); // before the user's new membership: one membership a user and study
    }
    
    @POST
    @Consumes()
    @Path("study/{id}/stage/{state}")
    public Response addStage(@PathParam("id") String id, @PathParam("state") String state) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class)
                .setParameter("assignedID", id).getSingleResult();

        User user = getCurrentUser();

        srLogz.debug("ServiceREST.addStage called with: id: {} state: {} user: {} studyMemberCollection: {}", id, state, user.toString(), s.getStudyMembersCollection().toString());
        // Adding a stage needs the ADVANCE access level, separate from modify.
        authorize(user, Authenticated.Access.ADVANCE, s);

        Date timestamp = new Date();
        StudyStatus ss = new StudyStatus();
        ss.setStudy(s);
        s.getStudyStatusCollection().add(ss);
        // The counter is the collection size after the add: a study with stages 1 to 3 gets stage
        // 4, which assumes counters run from 1 with no gaps.
        ss.setStageCounter(s.getStudyStatusCollection().size());
        // Any name in the path is accepted; an unknown name creates a new StudyState row rather
        // than failing.
        ss.setStudyState(getStudyState(state));
        ss.setCreatedAt(timestamp);
        ss.setUpdatedAt(timestamp);
        ss.setCreatedBy(user);
        ss.setUpdatedBy(user);

        // The new StudyStatus is only added to the study's collection; the flush writes it and the
        // refresh reloads the study before sp.addStageToStudy receives the new stage.
        em.flush();
        em.refresh(s);

        sp.addStageToStudy(ss);

        return Response.ok(s).build();
    }

    private StudyState getStudyState(String name) {
        // No flush before the query: addStage's new stage is not complete yet.
        List<StudyState> results = em.createNamedQuery("StudyState.findByName", StudyState.class)
                .setParameter("name", name).setFlushMode(FlushModeType.COMMIT).getResultList();
        // The first row with the name is reused; with none, a new state is persisted and returned,
        // so calls with the same unknown name in one transaction can each add a row.
        if (results.isEmpty()) {
            StudyState ss = new StudyState();
            ss.setName(name);
            em.persist(ss);
            return ss;
        } else {
            return results.get(0);
        }
    }

    /**
     * Retrieve questionResponses for the given study at the given stage.
     *
     * @param id Assigned ID of the study of interest
     * @param stage Stage of the study of interest
     * @return
     */
    @GET
    @Path("study/{id}/responses/{stage}")
    public Response retrieveStudyResponsesByStage(@PathParam("id") String id, @PathParam("stage") Integer stage) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        authorize(getCurrentUser(), Authenticated.Access.VIEW, s);
        // Returns the responses of the one stage whose counter equals the path value; a stage that
        // does not exist gives not found.
        for (StudyStatus ss : s.getStudyStatusCollection()) {
            if (ss.getStageCounter() == stage.intValue()) {
                return Response.ok(new GenericEntity<Collection<QuestionResponse>>(ss.getQuestionResponseCollection()) {
                })
                        .build();
            }
        }
        throw ServiceException.notFound();
    }

    /**
     * Retrieve questionResponses for the given study, rolled-up across stages.
     * The stage referenced serves as the cut-off for the rollup; i.e. the
     * resulting responses will only represent a study's evolution up to the
     * given (latest) stage. This is useful for identifying the current effective
     * responses to the study application.
     *
     * @param id Assigned ID of the study of interest
     * @param lastStage Stage of the study of interest
     * @return
     */
    @GET
    @Path("study/{id}/responses/{stage}/rollup")
    public Response retrieveStudyResponsesRollup(@PathParam("id") String id, @PathParam("stage") Integer lastStage) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        authorize(getCurrentUser(), Authenticated.Access.VIEW, s);
        List<QuestionResponse> responsesByStage = new ArrayList<>();
        QuestionResponseUpdates updates = new QuestionResponseUpdates();
        StudyStatus status = null;
        // Stages are read in the collection's order and accumulated up to and including the
        // requested one; with stages 1, 2 and 3 and a cut-off of 2, the responses of stages 1 and
        // 2 are rolled up.
        for (StudyStatus ss : s.getStudyStatusCollection()) {
            responsesByStage.addAll(ss.getQuestionResponseCollection());
            if (ss.getStageCounter() == lastStage) {
                // The client receives the cut-off stage's last update time, the timestamp it later
                // sends to the feed endpoint.
                updates.setUpdateTimestamp(ss.getUpdatedAt());
                status = ss;
                break;
            }
        }
        // No stage with that counter: not found, even though responses were collected.
        if (status == null) {
            throw ServiceException.notFound();
        }
        // rollup returns one response per QuestionResponse.Key, so only one value per key is sent
        // for questions answered in several stages.
        HashMap<QuestionResponse.Key, QuestionResponse> rollup = QuestionResponse.rollup(responsesByStage);
        updates.setResponses(rollup.values());
        // A stored report is preferred; only when the validator has none is one built from the
        // rollup with the false flag.
        updates.setFormValidationReport(responseValidator.getFormValidationReport(status));

        if (updates.getFormValidationReport() == null) {
            updates.setFormValidationReport(responseValidator.updateFormValidationReport(status, rollup, false));
        }

        return Response.ok(updates).build();
    }

    /**
     * Force form validation of the given study, rolled-up across stages,
     * using the given study stage referenced as the cut-off for the rollup.
     *
     * @param id Assigned ID of the study of interest
     * @param lastStage Stage of the study of interest
     * @return form validation report
     */
    @GET
    @Path("study/{id}/responses/{stage}/validation")
    public FormValidationReport performStudyFormValidation(@PathParam("id") String id, @PathParam("stage") Integer lastStage) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        authorize(getCurrentUser(), Authenticated.Access.VIEW, s);
        FormValidationReport report = null;
        // A stored report for the stage is returned as it is; the rollup and rebuild below happen
        // only when none exists.
        for (StudyStatus ss : s.getStudyStatusCollection()) {
            if (ss.getStageCounter() == lastStage) {
                report = responseValidator.getFormValidationReport(ss);
                break;
            }
        }
        if (report == null) {
            // Doesn't exist yet, do it now.
            List<QuestionResponse> responsesByStage = new ArrayList<>();
            StudyStatus status = null;
            for (StudyStatus ss : s.getStudyStatusCollection()) {
                responsesByStage.addAll(ss.getQuestionResponseCollection());
                if (ss.getStageCounter() == lastStage) {
                    status = ss;
                    break;
                }
            }
            if (status == null) {
                throw ServiceException.notFound();
            }
            report = responseValidator.updateFormValidationReport(status, QuestionResponse.rollup(responsesByStage), false);
            return report;
        }
        return report;
    }

    /**
     * Triggers a cleanup of the responses to the given study's application
     * by updating its FormValidationReport from the responses of all stages.
     *
     * @param id Assigned ID of the study of interest
     * @param lastStage Stage of the study of interest
     */
    @POST
    @Consumes()
    @Path("study/{id}/responses/{stage}/cleanup")
    public void performResponseCleanup(@PathParam("id") String id, @PathParam("stage") Integer lastStage) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        // Cleanup needs modify access and, through ensureCurrentStage, a request against the
        // study's latest stage.
        authorize(getCurrentUser(), Authenticated.Access.MODIFY, s);
        StudyStatus latest = ensureCurrentStage(s, lastStage);
        List<QuestionResponse> responsesByStage = new ArrayList<>();
        // Unlike the rollup endpoints there is no cut-off: every stage's responses are combined,
        // and the report is rebuilt with the true flag.
        for (StudyStatus ss : s.getStudyStatusCollection()) {
            responsesByStage.addAll(ss.getQuestionResponseCollection());
        }
        responseValidator.updateFormValidationReport(latest, QuestionResponse.rollup(responsesByStage), true);
    }

    /**
     * Validates that the given stage is the latest stage of the given Study,
     * returning the StudyStatus of the Study at that stage.
     *
     * @param s Study containing StudyStatus collection
     * @param lastStage Stage used for the validation
     * @return StudyStatus for the given Study at the given stage
     */
    private static StudyStatus ensureCurrentStage(Study s, Integer lastStage) throws ServiceException {
        // Example with counters 1, 2 and 3: a request for 3 returns stage 3, for 2 meets counter 3
        // and throws forbidden, and for 4 finds nothing and throws not found.
        StudyStatus latest = null;
        for (StudyStatus ss : s.getStudyStatusCollection()) {
            switch (Integer.compare(ss.getStageCounter(), lastStage)) {
                case 0:
                    latest = ss;
                    break;
                case 1:
                    // Any later stage means the requested one is no longer current, so the change
                    // is refused whatever the order of the collection.
                    throw ServiceException.forbidden();
                default:
                    ;
            }

        }
        if (latest == null) {
            throw ServiceException.notFound();
        }
        return latest;
    }

    @POST
    @Path("study/{id}/responses/{stage}")
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void setStudyResponses(@PathParam("id") String id, @PathParam("stage") Integer stage,
            Collection<QuestionResponse> responses) {
        validateUser();

        // The caller is found by the request principal's login name; when no user matches, the
        // responses are dropped without error.
        List<User> query = em.createNamedQuery("User.findByLoginName", User.class)
                .setParameter("loginName", request.getUserPrincipal().getName()).getResultList();
        if (query.size() != 0) {
            User user = query.get(0);
            studyStatusNotifier.notifyUpdate(questionResponseUpdater.setStudyResponses(id, stage,
                    responses, user));
        }
    }

    /**
     * Administrators get every comment; reviewers skip the COMMENT check while others must pass
     * it; non-administrators then see only their own comments plus those written by study
     * administrators.
     */
    private Collection<Comment> filterComments(Study study, Collection<Comment> commentCollection) {
        if (isAdministrator(getCurrentUser(), study)) {
            return commentCollection;
        }
        if (!isReviewer(getCurrentUser(), study)) {
            authorize(getCurrentUser(), Authenticated.Access.COMMENT, study);
        }

        ArrayList<Comment> filtered = new ArrayList<>();
        for (Comment c : commentCollection) {
            // Example: a caller who is not an administrator, with comments A by themself, B by an
            // administrator and C by another reviewer, gets A and B back.
            if (getCurrentUser().equals(c.getUser()) || isAdministrator(c.getUser(), study)) {
                filtered.add(c);
            }
        }
        return filtered;
    }

    @GET
    @Path("study/{id}/comments/{stage}")
    public Response retrieveStudyCommentsByStage(@PathParam("id") String id, @PathParam("stage") Integer stage) {
        validateUser();

        // No authorize call here; filterComments applies the access rules to the stage's comments.
        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        for (StudyStatus ss : s.getStudyStatusCollection()) {
            if (ss.getStageCounter() == stage.intValue()) {
                return Response.ok(new GenericEntity<Collection<Comment>>(filterComments(s, ss.getCommentCollection())) {
                })
                        .build();
            }
        }
        throw ServiceException.notFound();
    }

    /**
     * Retrieve comments for the given study, rolled-up across stages.
     * The stage referenced serves as the cut-off for the rollup; i.e. the
     * resulting comments will only represent a study's evolution up to the
     * given (latest) stage.
     *
     * @param id Assigned ID of the study of interest
     * @param stage Stage of the study of interest
     * @return
     */
    @GET
    @Path("study/{id}/comments/{stage}/rollup")
    public Response retrieveStudyCommentsRollup(@PathParam("id") String id, @PathParam("stage") Integer stage) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        ArrayList<Comment> comments = new ArrayList<>();
        // Stops at the first stage whose counter exceeds the cut-off, relying on collection order;
        // a cut-off past the last stage returns all comments instead of not found.
        for (StudyStatus ss : s.getStudyStatusCollection()) {
            if (ss.getStageCounter() > stage.intValue()) {
                break;
            }
            comments.addAll(ss.getCommentCollection());
        }

        return Response.ok(new GenericEntity<Collection<Comment>>(filterComments(s, comments)) {
        })
                .build();
    }

    @DELETE
    @Path("study/{id}/comments/{stage}/{commentsId:[0-9]+}")
    public void removeStudyCommentFromStage(@PathParam("id") String id, @PathParam("stage") Integer stage,
            @PathParam("commentsId") Integer commentsId) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();

        User u = getCurrentUser();
        authorize(u, Authenticated.Access.COMMENT, s);

        // Comments can be removed only from the latest stage; an earlier stage is refused by
        // ensureCurrentStage.
        StudyStatus latest = ensureCurrentStage(s, stage);
        for (Comment c : latest.getCommentCollection()) {
            if (c.getCommentsID().equals(commentsId)) {
                // Someone else's comment is reported as not found rather than forbidden, so its
                // existence is not confirmed.
                if (!c.getUser().equals(u)) {
                    throw ServiceException.notFound();
                }
                latest.getCommentCollection().remove(c); // else the collection persists it again
                // Removing from the collection inside the loop is safe only because the method
                // returns right after, before the iterator moves again.
                em.remove(c);
                // The stage's update time and user are bumped so feed clients see that the stage
                // changed.
                latest.setUpdatedAt(new Date());
                latest.setUpdatedBy(u);
                // An ID that matches no comment leaves the loop and returns quietly, unlike
                // modifyStudyCommentInStage, which throws not found.
                return;
            }
        }
    }

    @POST
    @Path("study/{id}/comments/{stage}/{commentsId:[0-9]+}")
    public void modifyStudyCommentInStage(@PathParam("id") String id, @PathParam("stage") Integer stage,
            @PathParam("commentsId") Integer commentsId, Comment comment) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();

        User u = getCurrentUser();
        authorize(u,  Authenticated.Access.COMMENT, s);

        // Editing is limited to comments of the latest stage.
        StudyStatus latest = ensureCurrentStage(s, stage);
        for (Comment c : latest.getCommentCollection()) {
            if (c.getCommentsID().equals(commentsId)) {

                // Require the user to own the comment in order to update it.
                if (!c.getUser().equals(u)) {
                    throw ServiceException.notFound();
                }

                Date now = new Date();
                c.setAnswersID(comment.getAnswersID());
                // The creation time is reset to the edit time, and the author and stage link are
                // left as they were.
                c.setCreatedAt(now);
                c.setFormsID(comment.getFormsID());
                c.setHyperText(comment.getHyperText());
                c.setPublished(comment.getPublished());
                c.setQuestionsID(comment.getQuestionsID());
                c.setRedFlagged(comment.getRedFlagged());

                // Bumping the stage's update time lets the feed endpoint treat the stage as
                // changed.
                latest.setUpdatedAt(now);
                latest.setUpdatedBy(u);
                return;
            }
        }
        throw ServiceException.notFound();
    }

    @POST
    @Path("study/{id}/comments/{stage}")
    public void addStudyCommentsToStage(@PathParam("id") String id, @PathParam("stage") Integer stage,
            final Collection<Comment> comments) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();

        User u = getCurrentUser();
        authorize(u, Authenticated.Access.COMMENT, s);

        StudyStatus latest = ensureCurrentStage(s, stage);
        Date now = new Date();
        for (Comment c : comments) {
            // Each posted comment is attached to the latest stage with the current time and the
            // caller as author, whatever user the client sent.
            c.setCommentsID(null); // Forces new persistent entity
            c.setCreatedAt(now);
            c.setUser(u);
            c.setStudyStatus(latest);

            latest.getCommentCollection().add(c);
        }
        // One update stamp covers the whole batch, even when the posted collection is empty.
        latest.setUpdatedAt(now);
        latest.setUpdatedBy(u);
    }

    @POST
    @Path("study/{id}/responses/{stage}/feed")
    public Response retrieveStudyResponseFeed(@PathParam("id") String id, @PathParam("stage") Integer stage,
            QuestionResponseUpdates request, @QueryParam("form") Integer formsID) throws InterruptedException {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();

        User u = getCurrentUser();
        authorize(u, Authenticated.Access.VIEW, s);

        try {
            // A missing form query parameter makes find receive a null key, which JPA rejects with
            // IllegalArgumentException; the catch turns that, and NoResultException, into skipping
            // the lock renewal.
            Form f = em.find(Form.class, formsID);

            // Whenever a request for updates is received, the requester's lock on
            // the study's referenced form is renewed.
            studyFormLock.renew(s, f, u);
        } catch (NoResultException | IllegalArgumentException e) {
            // No lock to renew, or no form given.
        }

        StudyStatus ss = null;
        for (StudyStatus candidate : s.getStudyStatusCollection()) {
            if (candidate.getStageCounter() == stage.intValue()) {
                ss = candidate;
                break;
            }
        }
        // The requested stage must exist; otherwise not found.
        if (ss == null) {
            throw ServiceException.notFound();
        }

        QuestionResponseUpdates response = new QuestionResponseUpdates();
        response.setResponses(new LinkedList<QuestionResponse>());

        // The latest update of the stage is used as the response's version
        // timestamp; if the client is already current, wait for an update first.
        if (!ss.getUpdatedAt().after(request.getUpdateTimestamp())) {
            if (studyStatusNotifier.awaitUpdate(ss, request.getUpdateTimestamp())) {
                ss = questionResponseUpdater.getUpdate(ss);
            }
        }
        // The returned timestamp is the stage's latest update, which the client sends back on its
        // next feed request.
        response.setUpdateTimestamp(ss.getUpdatedAt());

        // Only return the responses updated after the client's timestamp.
        for (QuestionResponse qr : ss.getQuestionResponseCollection()) {
            // Example: client timestamp t=100 and stage updated at t=150; responses updated at
            // t=90 and t=120 give only the t=120 one, with the new timestamp t=150.
            if (qr.getUpdatedAt().after(request.getUpdateTimestamp())) {
                response.getResponses().add(qr);
            }
        }
        // The validator's stored report for the stage goes with every feed reply.
        response.setFormValidationReport(responseValidator.getFormValidationReport(ss));
        return Response.ok(response).build();
    }

    @PUT
    @Path("study/{id}/lock/{formid}")
    public void acquireLock(@PathParam("id") String studyId, @PathParam("formid") Integer formId) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", studyId).getSingleResult();

        User u = getCurrentUser();
        // View access is enough to take a lock; a refused acquire is reported as forbidden.
        authorize(u, Authenticated.Access.VIEW, s);

        Form f = em.find(Form.class, formId);
        if (!studyFormLock.acquire(s, f, u)) {
            throw ServiceException.forbidden();
        }
    }

    @DELETE
    @Path("study/{id}/lock/{formid}")
    public void releaseLock(@PathParam("id") String studyId, @PathParam("formid") Integer formId) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", studyId).getSingleResult();

        User u = getCurrentUser();
        authorize(u, Authenticated.Access.VIEW, s);

        Form f = em.find(Form.class, formId);
        // A refused release is reported as forbidden.
        if (!studyFormLock.release(s, f, u)) {
            throw ServiceException.forbidden();
        }
    }

    @DELETE
    @Path("study/{id}/lock_a/{formid}")
    public void adminReleaseLock(@PathParam("id") String studyId, @PathParam("formid") Integer formId) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", studyId).getSingleResult();

        User u = getCurrentUser();
        authorize(u, Authenticated.Access.VIEW, s);

        Form f = em.find(Form.class, formId);
        // Uses administrativeRelease rather than release; the outcome is logged, and a refusal is
        // reported as forbidden.
        if (studyFormLock.administrativeRelease(s, f, u)) {
            srLogz.debug("adminReleaseLock: \nLock Released\n");
        } else {
            srLogz.debug("adminReleaseLock: \nLock Not Released\n");
            throw ServiceException.forbidden();
        }
    }

    @POST
    @Path("study/{id}")
    public void updateStudy(@PathParam("id") String studyId, Study changed) {
        validateUser();

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", studyId).getSingleResult();
        authorize(getCurrentUser(), Authenticated.Access.MODIFY, s);

        // Only the title is copied from the posted study; the managed entity is written at commit.
        s.setTitle(changed.getTitle());
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("queryLock")
    public String queryLock() {
        validateUser();

        // Returns the lock holder's inspect text as plain text.
        return studyFormLock.inspect();
    }

    @GET
    @Path("study/{id}/documentGeneration/{stage}/{which}/{templateName}")
    public String generateDocument(@PathParam("id") String id, @PathParam("stage") Integer lastStage,
            @PathParam("which") Integer sectionNumber, @PathParam("templateName") String templateName,
            @QueryParam("approved") @DefaultValue("false") boolean approved) throws IOException {

        srLogz.debug("generateDocument: service found");
        srLogz.debug("generateDocument: Section number = {}", sectionNumber);

        validateUser();

        /**
         * Check if a valid template was sent
         */
        if (!TemplateType.contains(templateName)) {
            srLogz.debug("generateDocument: Template not found");
            throw ServiceException.notFound();
        }

        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        User u = getCurrentUser();
        // Generating a document needs the DOCGEN access level.
        authorize(u, Authenticated.Access.DOCGEN, s);

        // When the template name is empty, a section number equal to this value selects the
        // "HIPAA" document type below.
        int hipaaSectionNumber = -1;

        List<DocGenAnswerMapping> docGenAnswerMappings;
        // Mappings are stored per template and form version: template "T" with form version 5
        // loads the mappings named "T_5".
        docGenAnswerMappings = em.createNamedQuery("DocGenAnswerMapping.findByTemplateName", DocGenAnswerMapping.class)
                .setParameter("docName", templateName + "_" + s.getFormVersionsID())
                .getResultList();

        List<QuestionResponse> responsesByStage = new ArrayList<>();
        StudyStatus status = null;

        srLogz.debug("generateDocument: Begin study status collection");

        Collection<StudyStatus> studyStatusCollection;
        // A study with a parent takes its responses and stages from the parent, so lastStage
        // counts the parent's stages.
        if (s.getParentStudy() != null) {
            studyStatusCollection = s.getParentStudy().getStudyStatusCollection();
        } else {
            studyStatusCollection = s.getStudyStatusCollection();
        }

        // Same cut-off accumulation as the response rollup; a missing stage ends with not found.
        for (StudyStatus ss : studyStatusCollection) {
            responsesByStage.addAll(ss.getQuestionResponseCollection());
            if (ss.getStageCounter() == lastStage) {
                status = ss;
                srLogz.debug("generateDocument: Inside study status loop - study status found");
                break;
            }
        }

        if (status == null) {
            srLogz.debug("generateDocument: Status is null");
            throw ServiceException.notFound();
        }

        srLogz.debug("generateDocument: ArrayList: responsesByStage Size = {}", responsesByStage.size());
        HashMap<QuestionResponse.Key, QuestionResponse> rollup = QuestionResponse.rollup(responsesByStage);

        if (rollup != null) {
            srLogz.debug("generateDocument: Rollup size = {}", rollup.size());
        }

        LinkedList<DocXFormGenerator.Response> responses = new LinkedList<>();

        if (rollup != null) {
            // Each mapping falls in one of three cases: an answer ID means a radio or checkbox
            // choice, a question ID alone means a text or select value, and neither means a named
            // function.
            for (DocGenAnswerMapping docGenAnswerMapping : docGenAnswerMappings) {

                srLogz.debug("inside docGenAnswerMapping loop");

                if (docGenAnswerMapping.getAnswersID() != null) {
                    srLogz.debug("docGenAnswerMappings.getAnswersID: = {}", docGenAnswerMapping.getAnswersID());
                    srLogz.debug("docGenAnswerMappings.getQuestionsID: = {}", docGenAnswerMapping.getQuestionsID());
                    Answer a = em.find(Answer.class, docGenAnswerMapping.getAnswersID());
                    Question q = em.find(Question.class, docGenAnswerMapping.getQuestionsID());
                
                    if ((a != null) && (q != null)) {
                        srLogz.debug("Answer.getSequencePosition: = {}", a.getSequencePosition());
                        // Radio answers are keyed by question alone; when the chosen answer is the
                        // mapped one, its bookmark gets a Boolean "true".
                        if (q.getResponseFormat().getName().equals("radio")) {

                            QuestionResponse qr = rollup.get(new QuestionResponse.Key(docGenAnswerMapping.getQuestionsID()));
                            if (qr != null && qr.getAnswersID() != null) {
                                srLogz.debug("QuestionResponse.getAnswersID: = {}", qr.getAnswersID());
                            }

                            if (qr != null && (docGenAnswerMapping.getAnswersID().equals(qr.getAnswersID()))) {

                                if (docGenAnswerMapping.getQuestionsID() != null) {
                                    responses.add(new DocXFormGenerator.Response(
                                            DocXFormGenerator.ResponseType.Boolean, "true", docGenAnswerMapping.getBookMarkName()));
                                }
                            }

                        } else if (q.getResponseFormat().getName().equals("checkbox")) {
                            
                            // Checkbox answers are keyed by question and the answer's sequence
                            // position, so each ticked box maps to its own bookmark.
                            QuestionResponse qr = rollup.get(new QuestionResponse.Key(docGenAnswerMapping.getQuestionsID(), a.getSequencePosition()));
                            
                            if ((qr != null) && (qr.getAnswersID() != null)) {
                                srLogz.debug("QuestionResponse.getAnswersID: = {}", qr.getAnswersID());

                                if (qr != null && (qr.getAnswersID().equals(docGenAnswerMapping.getAnswersID()))) {

                                    if (docGenAnswerMapping.getQuestionsID() != null) {
                                        responses.add(new DocXFormGenerator.Response(
                                                DocXFormGenerator.ResponseType.Boolean, "true", docGenAnswerMapping.getBookMarkName()));
                                    }
                                }
                            }
                        }
                    }
                    
                } else if ((docGenAnswerMapping.getAnswersID() == null)
                        && (docGenAnswerMapping.getQuestionsID() != null)) {
                    QuestionResponse qr = rollup.get(new QuestionResponse.Key(docGenAnswerMapping.getQuestionsID()));
                    // Text-like questions copy the response into the bookmark as a String.
                    if ((qr != null) && qr.getQuestionsID().equals(docGenAnswerMapping.getQuestionsID())) {
                        Question q = em.find(Question.class, docGenAnswerMapping.getQuestionsID());

                        // For select questions the response holds a user's SPUser number:
                        // Integer.valueOf parses it and the user's display name is written; a
                        // non-number or unknown user throws.
                        if (q != null && q.getResponseFormat().getName().equals("select")) {
                            User user = em.createNamedQuery("User.findBySPUser", User.class)
                                    .setParameter("spUser", Integer.valueOf(qr.getResponse())).getSingleResult();
                            if (user != null) {
                                responses.add(new DocXFormGenerator.Response(
                                        DocXFormGenerator.ResponseType.String, user.getDisplayName(), docGenAnswerMapping.getBookMarkName()));
                            }
                        } else {
                            responses.add(new DocXFormGenerator.Response(
                                    DocXFormGenerator.ResponseType.String, qr.getResponse(), docGenAnswerMapping.getBookMarkName()));
                        }
                    }
                    
                } else if ((docGenAnswerMapping.getAnswersID() == null)
                        && (docGenAnswerMapping.getQuestionsID() == null)) {

                        srLogz.debug("docGenAnswerMapping.getId: = {}", docGenAnswerMapping.getId());
                        boolean roleExists = false;
                        // buildOtherResPerSection adds one Table entry per member of the study
                        // itself, not its parent, skipping only principal investigator rows.
                        if ("buildOtherResPerSection".equals(docGenAnswerMapping.getFunctionName())) {
                            srLogz.debug("inside buildOtherResPerSection");
                            for (Study_Members member : s.getStudyMembersCollection()) {
                                if (member.getMemberRole().equals(StudyMemberRoles.PRINCIPALINVESTIGATOR.toString())) {
                                    continue;
                                } else {
                                    responses.add(new DocXFormGenerator.Response(
                                            DocXFormGenerator.ResponseType.Table, member.getUser().getDisplayName(), docGenAnswerMapping.getBookMarkName()));
                                    roleExists = true;
                                }
                            }
                        } else if ("parentStudyID".equals(docGenAnswerMapping.getFunctionName()) && s.getParentStudy() != null) {
                            srLogz.debug("inside parentStudyID");
                            responses.add(new DocXFormGenerator.Response(
                                    DocXFormGenerator.ResponseType.String, s.getParentStudy().getAssignedID(), docGenAnswerMapping.getBookMarkName()));
                            roleExists = true;
                        } else if ("parentStudyTitle".equals(docGenAnswerMapping.getFunctionName()) && s.getParentStudy() != null) {
                            srLogz.debug("inside parentStudyTitle");
                            srLogz.debug("s.getParentStudy().getTitle(): = {}", s.getParentStudy().getTitle());
                            responses.add(new DocXFormGenerator.Response(
                                    DocXFormGenerator.ResponseType.String, s.getParentStudy().getTitle(), docGenAnswerMapping.getBookMarkName()));
                            roleExists = true;
                        } else if ("parentStudyPI".equals(docGenAnswerMapping.getFunctionName()) && s.getParentStudy() != null) {
                            srLogz.debug("inside parentStudyPI");
                            for (Study_Members member : s.getParentStudy().getStudyMembersCollection()) {
                                if (member.getMemberRole().equals(StudyMemberRoles.PRINCIPALINVESTIGATOR.toString())) {
                                    srLogz.debug("member.getUser().getDisplayName(): = {}", member.getUser().getDisplayName());
                                    responses.add(new DocXFormGenerator.Response(
                                            DocXFormGenerator.ResponseType.String, member.getUser().getDisplayName(), docGenAnswerMapping.getBookMarkName()));
                                    roleExists = true;
                                }
                            }
                        }
                        // Functions that produced nothing, including unknown function names, still
                        // get an empty Table entry so the bookmark is filled.
                        if (!roleExists) {
                            responses.add(new DocXFormGenerator.Response(
                                    DocXFormGenerator.ResponseType.Table, "", docGenAnswerMapping.getBookMarkName()));
                        }
                    }
            }
        }

        // Templates whose name contains "ACORP" also get header entries: the principal
        // investigator's display name, one per principal investigator row, and the assigned ID
        // from the path.
        if (templateName != null && !templateName.isEmpty() && templateName.contains("ACORP")) {
            for (Study_Members member : s.getStudyMembersCollection()) {
                if (member.getMemberRole().equals(StudyMemberRoles.PRINCIPALINVESTIGATOR.toString())) {
                    responses.add(new DocXFormGenerator.Response(
                            DocXFormGenerator.ResponseType.Header, member.getUser().getDisplayName(), "LastNameofPI"));
                }
            }
            // The protocol number is the study's assigned ID
            responses.add(new DocXFormGenerator.Response(
                        DocXFormGenerator.ResponseType.Header, id, "ProtocolNo"));
        }
        
        // A non-empty template name picks the same name_formVersion key used for the mapping
        // query; "InformedConsent" and "HIPAA" apply only when the name is empty.
        String wordDocumentType = "InformedConsent";

        if (templateName != null && !templateName.isEmpty()) {
            wordDocumentType = templateName + "_" + s.getFormVersionsID();
        } else if (sectionNumber == hipaaSectionNumber) {
            wordDocumentType = "HIPAA";
        }

        /**
         * ************** This is DocXFormGenerator
         */
        DocXFormGenerator docXFormGen = new DocXFormGenerator();
        // Placeholder file; doGeneration's result replaces it, and any failure becomes a fatal
        // ServiceException after being logged.
        File file = new File("");

        /**
         * ********* Call doGeneration
         */
        try {
            file = docXFormGen.doGeneration(sectionNumber, /*
                     * Index od section in doc
                     */ responses, wordDocumentType, u, approved);
        } 
        catch (Exception e) {
            srLogz.debug("generateDocument: Generating DocX Exception", e);
            throw ServiceException.fatal(e);
        }

        // Example: an approved request for template "T" at stage 3 in state "review" names the
        // file "Approved T (Stage 3, review).docx"; unapproved requests use "T.docx".
        String filename = approved ? "Approved " + templateName
                + " (Stage " + status.getStageCounter() + ", " + status.getStudyState().getName().trim() + ")"
                : templateName;
        filename = filename + ".docx";
        srLogz.debug("fileName: = {}", filename);

        // The file is uploaded with sp.uploadStudyTeamFile, and the string form of the URL of what
        // that call returns is sent back to the caller.
        return sp.uploadStudyTeamFile(s, file, filename).toURL().toString();
    }

    /* end of class ServiceREST */
}
