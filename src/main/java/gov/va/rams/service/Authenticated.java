package gov.va.rams.service;

import gov.va.rams.entities.Study;
import gov.va.rams.entities.Study_Members;
import gov.va.rams.entities.User;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;

import org.codehaus.jettison.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for REST services that handles authentication and authorization of a REST request.
 * 
 */
class Authenticated
{
    static final Logger logz = LoggerFactory.getLogger(Authenticated.class);
    
    
    static final long FIFTEENDAYS = 15 * 24 * 60 * 60 * 1000;
    static final long ONEDAY = 60 * 60 * 24;
    //Domain prefix stripped from login names before they are looked up.
    private static final String DOMAIN_USER_PREFIX = "i:0#.w|";
    @PersistenceContext(unitName = "RAMSPU")
    protected EntityManager em;
    @Context
    protected HttpServletRequest request;
    @Context
    private HttpServletResponse response;
    @EJB
    protected SharePoint sp;
    
    
    /**
     * The ways in which a principal
     * is allowed
     * to access (View or
     * modify) or perform an action (comment, advance, DocumentGenerate) on a study's data.
     */
    protected enum Access {VIEW, MODIFY, COMMENT, ADVANCE, DOCGEN}

    protected void validateUser()
    {
        User user = (User)request.getAttribute(User.class.getName());
        if (user == null)
        {
            // If no authenticated user or we were not able to
            // get the RAMS user for this SharePoint User
            // then throw a NOT_AUTHORIZED exception.
            if (request.getUserPrincipal() == null) {
                throw ServiceException.forbidden();
            }
            try {
                user = sp.getUserByLoginName(request.getUserPrincipal().getName());
                if (user == null) {
                    throw ServiceException.notAuthorized();
                }
            } catch (Exception e) {
                throw ServiceException.notAuthorized();
            }
        }
    }
    
    protected User getCurrentUser()
    {
        User user = (User)request.getAttribute(User.class.getName());
        if (user == null)
        {
            // Without an authenticated principal the request is forbidden;
            // otherwise get or create the RAMS user and cache it on the request.
            if (request.getUserPrincipal() == null) {
                throw ServiceException.forbidden();
            }
            user = getOrUpdateOrCreateUser(request.getUserPrincipal().getName());
            request.setAttribute(User.class.getName(), user);
        }
        return user;
    }
    
    /**
     * Given Collection with attached users, check to be sure they exist &
     * merge with the user table 
     * @param users these users
     */
    protected void verifyRAMSUsers(Collection<User> users)
    {
        if (!users.isEmpty())
        {
            for(Iterator<User> u = users.iterator(); u.hasNext();)
            {
                getOrUpdateOrCreateUser(u.next().getLoginName());
            }
            return;
        }

    }
    
    /** 
     * Checks to see if the user is authorized to access
     * the study as a member of the study's active team with the given access.
     * Otherwise the user may still be authorized as a reviewer of the study.
     * 
     * @param user who desires access to that study
     * @param access - operation which calling method is attempting
     * @param study in question
     */
    protected void authorize(User user, Access access, Study study)
    {
        logz.debug("AUTHENTICATED.authorize called with: user: {},  access: {}, \nstudyMembersCollection: {}", 
                user.toString(), access.toString(), study.getStudyMembersCollection().toString());

        /*
         An unclaimed study is not secured and we can return.
         */
        if (study.isUnclaimed()) {
            logz.debug("AUTHENTICATED.authorize isUnclaimed TRUE");
            return;
        }

        if (isMember(user, access, study)) {
            logz.debug("AUTHENTICATED.authorize isMember TRUE");
            return;
        }
        //If the user is not a member
        //of the studyMember Collection, we check to see if the
        //user is a reviewer - i.e. a special user with VIEW 
        //access to the study outside the study team.
        switch (access) {
            case VIEW:
                //Update folder permissions, then accept users that SharePoint
                //authorizes as reviewers; otherwise fall through to the reviewer check.
                sp.updateFolderPermissions(study);
                if (sp.isAuthorizedAsReviewer(user, study)) {
                    logz.debug("AUTHENTICATED.authorize VIEW Folders should be updated");
                    return;
                }
            case COMMENT:
            case ADVANCE:
            case DOCGEN:

                if (isReviewer(user, study)) {
                    logz.debug("AUTHENTICATED.authorize isReviewer: TRUE");
                    return;
                } else {
                    logz.debug("AUTHENTICATED.authorize isReviewer: FALSE");
                }
                break;
            case MODIFY:
                //Update folder permissions, then accept users that SharePoint
                //authorizes as reviewers.
                sp.updateFolderPermissions(study);
                if (sp.isAuthorizedAsReviewer(user, study)) {
                    logz.debug("AUTHENTICATED.authorize MODIFY Folders should be updated");
                    return;
                }
                break;
        }

        logz.debug("AUTHENTICATED.authorize The user {} with spUserId {} is not authorized for the study {}", user.getDisplayName(), user.getSPUser(), study.getAssignedID());
        throw ServiceException.notAuthorized();
    }

    protected void permitCaching() {
        response.setHeader("Cache-Control", "public");
    }
   
   
   /**
    * Is the User an active team member of the study with the given Access permissions.
    * Checks that the membership is active, a team membership and, for any access
    * other than VIEW, has write permissions.
    * @param user to check
    * @param access
    * @param study with a study collection
    * @return true if the user is a member with the requested access
    */
    protected static boolean isMember(User user, Access access, Study study)
    {
       for(Study_Members membership: study.getStudyMembersCollection())
       {
          // check permissions against a given type of access
          if (membership.isActiveMember() && membership.isTeamMember() && membership.getUser() != null && membership.getUser().equals(user)) 
          {
             switch (access)
             {
                case VIEW:
                   return true;
                // All these access types require modification of the study
                case MODIFY:
                case COMMENT:
                case ADVANCE:
                case DOCGEN:
                   return membership.isWritePermissions();
                   // No need for a default; all cases addressed
             }
          }
       }
       return false;
    }
    /**
     * Method returns true if the user in question belongs to the study as a 
     * reviewer of the study.  Reviewer's are users we did not want to 'claim' for security
     * but we want to 'share' the study with them.
     * 
     * Checks by SharePoint user id, still comparing loginName strings.
     * @param user the user trying to access the study
     * @param study the study the user is trying to access
     * @return returns true if the user is trying to access the study is actually
     * a reviewer of that study, otherwise false and handle the appropriate logic to handle it elsewhere
     */
    protected boolean isReviewer(User user, Study study)
    {
        try {
            Hashtable<Integer, User> reviewers = sp.getReviewerLoginNames(study);
            int spUserId = user.getSPUser();
            String userLoginName = user.getLoginName().toLowerCase();
            //First see there is an id match by sp user id with duplicate, style
            if (reviewers.containsKey(spUserId)) {
                User u = reviewers.get(spUserId);
                //if true then the id and loginname match
                if (u.getLoginName().toLowerCase().equals(userLoginName)) {
                    logz.debug("isReviewer: spUser: {} found in reviewers and LoginNames are the same {}", spUserId, userLoginName);
                    return true;
                } else {
                    logz.debug("isReviewer: spUser: {} found in reviewers and LoginNames are NOT same parm LoginName: {} reviewers: LoginName", spUserId, userLoginName, u.getLoginName().toLowerCase());
                    return false;
                }
            } else {
                logz.debug("isReviewer: spUser: {} NOT found in reviewers and LoginNames {}", spUserId, userLoginName);
                //Check for the same user by loginName.  If found with a
                //different key (spUserId) then there is an id duplicate style.  Write something to the
                //log but allow the user access.
                if (!reviewers.isEmpty())
                {
                    boolean found = false;
                    for (Enumeration<Integer> keys = reviewers.keys(); keys.hasMoreElements();) {
                        
                        Integer key = keys.nextElement();
                    
                        User u = reviewers.get(key);
                        if (u.getLoginName().toLowerCase().equals(userLoginName)) {
                            logz.debug("isReviewer: ...but the loginName {} was found with a different spUserId: {}", userLoginName, key);
                            found = true;
                            break;
                        }
                    }
                    return found;
                } else {
                    logz.debug("isReviewer: spUser: {} NOT found and LoginName {} was NOT found", spUserId, userLoginName);
                    return false;
                }
            }
        } catch (IOException | JSONException ex) {
            logz.error("AUTHENTICATED.isReviewer: Unable to getReviewerloginNames due to exception. study {}, user {}",study.getAssignedID(), user.getLoginName(), ex );
            return false;
        }
    }
    /**
     * Method returns true if the user in question is an administrator of the study.
     * 
     * Checks by SharePoint user id, still comparing loginName strings.
     * @param user the user trying to access the study
     * @param study the study the user is trying to access
     * @return returns true if the user is an administrator of that study, otherwise false
     */
    protected boolean isAdministrator(User user, Study study)
    {
        try {
            Hashtable<Integer, String> administrators = sp.getAdministratorLoginName(study);
            int spUserId = user.getSPUser();
            String userLoginName = user.getLoginName().toLowerCase();
            //First see there is an id match by sp user id with duplicate, style
            if (administrators.containsKey(spUserId)) {
                String ln = administrators.get(spUserId).toLowerCase();
                //if true then the id and loginname match
                if (ln.equals(userLoginName)){
                    logz.debug("isAdministrator: spUser: {} found in administrators and LoginNames are the same {}", spUserId, userLoginName);
                    return true;
                } else {
                    logz.debug("isAdministrator: spUser: {} found in administrators and LoginNames are NOT same parm LoginName: {} administrators: LoginName", spUserId, userLoginName, ln);
                    return false;
                }
            } else {
                logz.debug("isAdministrator: spUser: {} NOT found in administrators and LoginNames {}", spUserId, userLoginName);
                //Check for the same user by loginName.  If found with a
                //different key (spUserId) then there is an id duplicate style.  Write something to the
                //log but allow the user access.
                if (administrators.contains(userLoginName))
                {
                    boolean found = false;
                    for (Enumeration<Integer> keys = administrators.keys(); keys.hasMoreElements();) {
                        
                        Integer key = keys.nextElement();
                    
                        String ln = administrators.get(key);
                        if (ln.equals(userLoginName)) {
                            logz.debug("isAdministrator: ...but the loginName {} was found with a different spUserId: {}", userLoginName, key);
                            found = true;
                            break;
                        }
                    }
                    return found;
                } else {
                    logz.debug("isAdministrator: spUser: {} NOT found and LoginName {} was NOT found", spUserId, userLoginName);
                    logz.debug("isAdministrator: ADMINISTRATORS: {}",administrators);
                    return false;
                }
            }
        } catch (IOException | JSONException ex) {
            logz.error("AUTHENTICATED.isAdministrator: Unable to getAdministratorLoginName due to exception. study {}, user {}",study.getAssignedID(), user.getLoginName(), ex );
            return false;
        }
    }
    
    protected User getOrUpdateOrCreateUser(String loginName)
    {
        loginName = loginName.toLowerCase();
        //Strip the domain prefix 'i:0#.w|' if present
        if (loginName.startsWith(DOMAIN_USER_PREFIX))
            loginName = loginName.substring(DOMAIN_USER_PREFIX.length());
        List<User> query = em.createNamedQuery("User.findByLoginName", User.class).setParameter("loginName", loginName).getResultList();
        User user;
        Date now = new Date();
        if (query.size() != 0)
        {
            user = query.get(0);
            //TimeStamp field is Nullable, so if there was no
            //stamp then update.
            if (user.getSynchronizedTimestamp() == null
                    || now.after(new java.sql.Date(user.getSynchronizedTimestamp().getTime()+ ONEDAY * 1000)))
            {
                user = refreshUser(user);
            } 
            
        }
        else
        {
            user = sp.getUserByLoginName(loginName);
            em.persist(user);
            em.flush();
            em.refresh(user);
        }
        return user;
    }
    private User refreshUser(User user)
    {
        //Copy the current SharePoint data for this user onto the stored user.
        User updated = sp.getUserByLoginName(user.getLoginName());        
        user.setDisplayName(updated.getDisplayName());
        user.setLoginName(updated.getLoginName());
        user.setPermanentLoginIdentifier(updated.getPermanentLoginIdentifier());
        user.setSynchronizedTimestamp(updated.getSynchronizedTimestamp());
        user.setSPUser(updated.getSPUser());
        return em.merge(user);
    }
    protected User getOrUpdateUser(Integer id)
    {
        User user = em.find(User.class, id);
        return refreshUser(user);
    }
}
