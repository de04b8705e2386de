/*
 * Mutable node of the org tree on the succession map. getOrgNode sets the id, name, parent id and
 * level, links each child into its parent's list and sets hasChildren, and loadKeyPositionBaseInfo
 * then appends the org's key positions. Both lists start empty, have no setters and are filled
 * through their getters.
 */
package kd.tdc.sucp.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 继任地图的组织节点：组织、层级、下级组织与组织内的关键岗位
 */
public class SucpMapOrgNode {
    private long orgId;
    private String orgName;
    private long parentOrgId;
    /**
     * 1 for the root, and one more for each level down.
     */
    private int level;
    /**
     * 是否还有下级组织（下钻用）
     */
    private boolean hasChildren;
    /**
     * Holds only the children built within the requested depth, so hasChildren can be true while
     * this list is empty.
     */
    private List<SucpMapOrgNode> children = new ArrayList<>();
    private List<KeyPositionInfo> keyPositions = new ArrayList<>();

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

    public long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public List<SucpMapOrgNode> getChildren() {
        return children;
    }

    public List<KeyPositionInfo> getKeyPositions() {
        return keyPositions;
    }

}
