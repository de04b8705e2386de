/*
 * Mutable holder for one key position on the succession map, filled in stages by the map service.
 * The base fields come from the position record first, then the incumbents, the successors and
 * their count. For the detail view, the position and job names and the requirement texts are
 * added. The incumbent and successor lists start empty and have no setters, so loaders add to the
 * lists the getters return; the detail fields stay null unless the detail loader sets them. Person
 * is an immutable entry used in both lists and told apart by its type code.
 */
package kd.tdc.sucp.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 继任地图上的关键岗位：基本信息、在任者与继任者；详情另含任职要求、岗位与职位
 */
public class KeyPositionInfo {
    private long keyPositionId;
    private String number;
    private String name;
    private long orgId;
    private String orgName;
    /**
     * Set from the size of the successors list after successors are loaded; it does not follow
     * later changes to that list.
     */
    private int sucCount;
    private List<Person> incumbents = new ArrayList<>();
    private List<Person> successors = new ArrayList<>();
    /**
     * 详情：岗位、职位名称与任职要求
     */
    private List<String> positions;
    private List<String> jobs;
    /**
     * Holds the name of the referenced diploma record, not its id; the other requirement fields
     * hold free text.
     */
    private String diplomaReq;
    private String ageReq;
    private String knowledgeReq;
    private String skillReq;
    private String abilityReq;
    private String experienceReq;

    /**
     * 在任者（type "0"）或继任者（type "1"）
     */
    public static class Person {
        private long employeeId;
        /**
         * 0 for incumbents, which are built without a talent file.
         */
        private long talentFileId;
        private String name;
        private String type;
        /**
         * The readiness level name from the successor's entry row; null for incumbents.
         */
        private String readyName;

        public Person(long employeeId, long talentFileId, String name, String type, String readyName) {
            this.employeeId = employeeId;
            this.talentFileId = talentFileId;
            this.name = name;
            this.type = type;
            this.readyName = readyName;
        }

        public long getEmployeeId() {
            return employeeId;
        }

        public long getTalentFileId() {
            return talentFileId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getReadyName() {
            return readyName;
        }
    }

    public long getKeyPositionId() {
        return keyPositionId;
    }

    public void setKeyPositionId(long keyPositionId) {
        this.keyPositionId = keyPositionId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getSucCount() {
        return sucCount;
    }

    public void setSucCount(int sucCount) {
        this.sucCount = sucCount;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this object; the same holds for
     * getSuccessors.
     */
    public List<Person> getIncumbents() {
        return incumbents;
    }

    public List<Person> getSuccessors() {
        return successors;
    }

    public List<String> getPositions() {
        return positions;
    }

    public void setPositions(List<String> positions) {
        this.positions = positions;
    }

    public List<String> getJobs() {
        return jobs;
    }

    public void setJobs(List<String> jobs) {
        this.jobs = jobs;
    }

    public String getDiplomaReq() {
        return diplomaReq;
    }

    public void setDiplomaReq(String diplomaReq) {
        this.diplomaReq = diplomaReq;
    }

    public String getAgeReq() {
        return ageReq;
    }

    public void setAgeReq(String ageReq) {
        this.ageReq = ageReq;
    }

    public String getKnowledgeReq() {
        return knowledgeReq;
    }

    public void setKnowledgeReq(String knowledgeReq) {
        this.knowledgeReq = knowledgeReq;
    }

    public String getSkillReq() {
        return skillReq;
    }

    public void setSkillReq(String skillReq) {
        this.skillReq = skillReq;
    }

    public String getAbilityReq() {
        return abilityReq;
    }

    public void setAbilityReq(String abilityReq) {
        this.abilityReq = abilityReq;
    }

    public String getExperienceReq() {
        return experienceReq;
    }

    public void setExperienceReq(String experienceReq) {
        this.experienceReq = experienceReq;
    }
}
