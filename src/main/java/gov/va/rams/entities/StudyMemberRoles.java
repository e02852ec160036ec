/*
 * Enumerates the roles a person can hold on a study, each with a display name from its own
 * toString, a limit of 0 or 1 and a role type code. A static block copies these into two maps
 * keyed by display name, and the static helpers look roles up by those names rather than by
 * constant names. roleCategory returns a role's limit, getRoleTypeMapEntry returns its type code
 * and also accepts prefixed liaison reviewer or local site investigator names, and isRoleValid
 * grades a free-form name against the display names.
 */
package gov.va.rams.entities;

import java.util.HashMap;
import java.util.Map;

public enum StudyMemberRoles {

    /**
     * The arguments name the String constants below through qualified names; as compile-time
     * constants, their values are already fixed when each role is built.
     */
    LOCALSITEINVESTIGATOR(0, StudyMemberRoles.FACILITYROLE) {

        @Override
        public String toString() {
            return "Local Site Investigator";
        }
    },
    /**
     * This display name is also matched as a suffix in getRoleTypeMapEntry, so prefixed liaison
     * reviewer names share this role's type.
     */
    LIAISONREVIEWER(0, StudyMemberRoles.FACILITYROLE) {

        @Override
        public String toString() {
            return "Liaison Reviewer";
        }
    },
    /**
     * Principal, co-principal and parent study investigators all have limit 1 and the PI type
     * code.
     */
    PRINCIPALINVESTIGATOR(1, StudyMemberRoles.PIORCOPIROLE) {

        @Override
        public String toString() {
            return "Principal Investigator";
        }
    },
    COPRINCIPALINVESTIGATOR(1, StudyMemberRoles.PIORCOPIROLE) {

        @Override
        public String toString() {
            return "Co-Principal Investigator";
        }
    },
    /**
     * Study administrator and primary reviewer roles for each committee have limit 1 and the
     * committee type code.
     */
    IACUCSTUDYADMINISTRATOR(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "IACUC Study Administrator";
        }
    },
    IRBSTUDYADMINISTRATOR(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "IRB Study Administrator";
        }
    },
    RDCSTUDYADMINISTRATOR(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "RDC Study Administrator";
        }
    },
    SRSSTUDYADMINISTRATOR(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SRS Study Administrator";
        }
    },
    SC1STUDYADMINISTRATOR(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SC1 Study Administrator";
        }
    },
    SC2STUDYADMINISTRATOR(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SC2 Study Administrator";
        }
    },
    SC3STUDYADMINISTRATOR(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SC3 Study Administrator";
        }
    },
    PARENTSTUDYPI(1, StudyMemberRoles.PIORCOPIROLE) {

        @Override
        public String toString() {
            return "Parent Study PI";
        }
    },
    PARENTSTUDYCOPI(1, StudyMemberRoles.PIORCOPIROLE) {

        @Override
        public String toString() {
            return "Parent Study CoPI";
        }
    },
    IACUCPRIMARYREVIEWER(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "IACUC Primary Reviewer";
        }
    },
    IRBPRIMARYREVIEWER(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "IRB Primary Reviewer";
        }
    },
    RDCPRIMARYREVIEWER(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "RDC Primary Reviewer";
        }
    },
    SRSPRIMARYREVIEWER(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SRS Primary Reviewer";
        }
    },
    SC1PRIMARYREVIEWER(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SC1 Primary Reviewer";
        }
    },
    SC2PRIMARYREVIEWER(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SC2 Primary Reviewer";
        }
    },
    SC3PRIMARYREVIEWER(1, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SC3 Primary Reviewer";
        }
    },
    /**
     * Assigned reviewers share the committee type code with primary reviewers but have limit 0.
     */
    IACUCASSIGNEDREVIEWER(0, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "IACUC Assigned Reviewer";
        }
    },
    IRBASSIGNEDREVIEWER(0, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "IRB Assigned Reviewer";
        }
    },
    RDCASSIGNEDREVIEWER(0, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "RDC Assigned Reviewer";
        }
    },
    SRSASSIGNEDREVIEWER(0, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SRS Assigned Reviewer";
        }
    },
    SC1ASSIGNEDREVIEWER(0, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SC1 Assigned Reviewer";
        }
    },
    SC2ASSIGNEDREVIEWER(0, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SC2 Assigned Reviewer";
        }
    },
    SC3ASSIGNEDREVIEWER(0, StudyMemberRoles.COMMITTEEROLE) {

        @Override
        public String toString() {
            return "SC3 Assigned Reviewer";
        }
    },
    /**
     * Every role from here to the end of the list has limit 0 and the MANAGEPERSONNELROLE type
     * code.
     */
    STUDYMEMBER(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Study Member";
        }
    },
    /**
     * This display name is also a substring of Local Site Investigator, Co-Investigator and
     * Sub-Investigator; isRoleValid skips it in its subset test.
     */
    INVESTIGATOR(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Investigator";
        }
    },
    COINVESTIGATOR(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Co-Investigator";
        }
    },
    SUBINVESTIGATOR(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Sub-Investigator";
        }
    },
    BIOSTATISTICIAN(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Biostatistician";
        }
    },
    CLINICALCOORDINATOR(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Clinical Coordinator";
        }
    },
    COLLABORATOR(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Collaborator";
        }
    },
    CSPPROGRAMMANAGER(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "CSP Program Manager";
        }
    },
    DATAMANAGER(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Data Manager";
        }
    },
    LABMANAGER(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Lab Manager";
        }
    },
    LABTECHNICIAN(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Lab Technician";
        }
    },
    NATIONALSTUDYCOORDINATOR(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "National Study Coordinator";
        }
    },
    NURSEASSESSOR(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Nurse Assessor";
        }
    },
    PHARMACIST(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Pharmacist";
        }
    },
    PHARMACYTECHNICIAN(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Pharmacy Technician";
        }
    },
    REGULATORYCOORDINATOR(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Regulatory Coordinator";
        }
    },
    RESEARCHASSISTANT(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Research Assistant";
        }
    },
    RESEARCHNURSE(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Research Nurse";
        }
    },
    STATISTICIAN(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Statistician";
        }
    },
    STUDYCOORDINATOR(0, StudyMemberRoles.MANAGEPERSONNELROLE) {

        @Override
        public String toString() {
            return "Study Coordinator";
        }
    };
    /**
     * Results returned by isRoleValid.
     */
    public static final String EXACT = "Exact";
    public static final String SUBSET = "Subset";
    public static final String SUPERSET = "Superset";
    public static final String NOMATCH = "NoMatch";
    /**
     * Shared endings of the committee role display names; for example "IRB Study Administrator"
     * ends with STUDYADMINISTRATOR.
     */
    public static final String STUDYADMINISTRATOR = "Study Administrator";
    public static final String PRIMARYREVIEWER = "Primary Reviewer";
    public static final String ASSIGNEDREVIEWER = "Assigned Reviewer";
    /**
     * Role type codes passed to the constructors and returned by getRoleTypeMapEntry.
     */
    public static final String MANAGEPERSONNELROLE = "MP";
    public static final String COMMITTEEROLE = "C";
    public static final String FACILITYROLE = "F";
    public static final String PIORCOPIROLE = "PI";
    private int limit;
    private String roleType;
    /**
     * Both maps are keyed by display name, so "Principal Investigator" is found but
     * "PRINCIPALINVESTIGATOR" is not; they are filled once here and only read afterwards.
     */
    private static final Map<String, Integer> roleCategoryMap;
    private static final Map<String, String> roleTypeMap;

    static {
        // Runs after every constant has been constructed, so values() is complete; the display
        // names are all distinct, so each role gets its own entry in both maps.
        roleCategoryMap = new HashMap<String, Integer>();
        roleTypeMap = new HashMap<String, String>();
        for (StudyMemberRoles role : StudyMemberRoles.values()) {
            roleCategoryMap.put(role.toString(), role.getLimit());
            roleTypeMap.put(role.toString(), role.getRoleType());
        }
    }

    public int getLimit() {
        return limit;
    }

    public String getRoleType() {
        return roleType;
    }

    /**
     * limit and roleType are set once here and never changed afterwards.
     */
    private StudyMemberRoles(int limit, String roleType) {
        this.limit = limit;
        this.roleType = roleType;
    }

    public static int roleCategory(String roleName) {
        // An unknown name makes the map return null, and unboxing that to int throws
        // NullPointerException; "Principal Investigator" gives 1 and "Investigator" gives 0.
        return roleCategoryMap.get(roleName);
    }

    public static String getRoleTypeMapEntry(String roleName) {
        String r;
        // Suffix matching lets a prefixed name resolve, so "Cardiology Liaison Reviewer" maps to
        // the liaison role and returns "F". Any other name must match a display name exactly, or
        // null is returned.
        if (roleName.endsWith(StudyMemberRoles.LIAISONREVIEWER.toString()))
            r = StudyMemberRoles.LIAISONREVIEWER.toString();
        else if (roleName.endsWith(StudyMemberRoles.LOCALSITEINVESTIGATOR.toString()))
            r = StudyMemberRoles.LOCALSITEINVESTIGATOR.toString();
        else
            r = roleName;
        return roleTypeMap.get(r);
    }

    public static String isRoleValid(String roleName) {
        String result;
        // An exact display name wins before any substring test.
        if (roleCategoryMap.containsKey(roleName)) {
            result = StudyMemberRoles.EXACT;
        } else {
            result = StudyMemberRoles.NOMATCH;
            // Roles are tried in declaration order and the first hit decides, with the subset test
            // before the superset test for each role. "IRB Primary Reviewer (backup)" contains a
            // display name and is SUBSET; "Reviewer" is first found inside "Liaison Reviewer" and
            // is SUPERSET.
            for (StudyMemberRoles role : StudyMemberRoles.values()) {
                String roleString = role.toString();
                // Because Investigator is skipped here, "Senior Investigator" finds no role it
                // contains and none that contains it, so it ends as NOMATCH.
                if (!roleString.equals(INVESTIGATOR.toString()) && roleName.contains(roleString)) {
                    result = StudyMemberRoles.SUBSET;
                    break;
                } else if (roleString.contains(roleName)) {
                    result = StudyMemberRoles.SUPERSET;
                    break;
                }
            }
        }
        return result;
    }
}
