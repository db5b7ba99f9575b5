/*
 * Persistent store behind the client. It holds string items by key, name-to-id records, stored
 * actions, policies, software lists, enforced restrictions with their properties, and links
 * between restrictions and policy keys. Callers such as AbstractAPIFactory read plain string items
 * from it.
 */
package com.veltatia.android.api;

import android.content.Context;
import android.database.SQLException;

import com.veltatia.android.beans.SoftwareBean;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;
import com.veltatia.android.webservices2.model.Action;

import java.util.List;

public interface IPropertyStoreAPI {
    /**
     * Declared to throw android.database.SQLException when initialization fails.
     */
    public boolean initialize(Context appContext)
            throws SQLException;

    public void initEnforcedRestrictionNewTables(Context context);

    public boolean getInitEnforcedRestrictionTables(Context context);

    /**
     * The three action methods declare a checked Exception, so callers must handle failures when
     * removing, reading or saving actions.
     */
    public void removeActions(List<Action> applyActions) throws Exception;

    public List<Action> getActions() throws Exception;

    public void saveActions(List<Action> applyActions) throws Exception;

    /**
     * AbstractAPIFactory reads the "Registered" and "Regisration.UseANS" keys through this method
     * and treats a null result as a missing value.
     */
    public String getItem(String key);

    public boolean setItem(String key, String value);

    public boolean deleteItem(String key);

    public void closeDataSource();

    /**
     * Delete all name and id records
     */
    public boolean deleteAllNames();

    /**
     * Delete name and id record by specified name
     */
    public boolean deleteName(String name);

    /**
     * Set name and id
     */
    boolean setName(String name);

    /**
     * Get the id associated with the name specified
     *
     * @return the id associated with the name specified
     */
    public Integer getNameId(String name);

    /**
     * Get the list of names
     *
     * @return the list of names
     */
    public List<String> getAllNames();

    /**
     * Filters policies by a package name. getAllPolicies returns them without a filter.
     */
    List<IPolicy> getPolicies(String packageName);

    List<IPolicy> getAllPolicies();

    public boolean setPolicies(List<IPolicy> policyList);

    List<String> queryPolicies(String query, String delim);

    List<String> getEnforcedRestrictions();

    List<SoftwareBean> getSoftware();

    boolean saveEnforcedRestrictions(List<String> enforcedRestrictions);

    boolean removeSoftware(List<SoftwareBean> softwareList);

    boolean saveSoftware(List<SoftwareBean> softwareList);

    boolean deleteEnforcedRestrictions(List<String> enforcedRestrictions);

    public List<Property> getAll(String like);

    /**
     * policyId is the id of the policy that the property belongs to.
     */
    public boolean setProperty(Property property, int policyId);

    public Property getProperty(String name, int id);

    public boolean deleteEnforcedPolicy(String policyId, String revision);

    /**
     * Returns a boxed Integer for a policy id and revision pair.
     */
    public Integer getEnforcedPolicy(String policyId, String revision);

    public boolean setEnforcedPolicy(String policyId, String revision);

    public boolean save(IPolicy policy);

    public List<String> getEnforcedRestrictionProperties(String enforcedRestrictionID);

    public String getEnforcedRestrictionProperty(String enforcedRestrictionID);

    public boolean saveEnforcedRestrictionProperty(String enforcedRestriction, String property);

    /**
     * Plural form of saveEnforcedRestrictionProperty: stores a list of properties under one
     * restriction.
     */
    public boolean saveEnforcedRestrictionProperties(String enforcedRestriction,
                                                     List<String> properties);

    public boolean deleteEnforcedRestrictionProperties(String enforcedRestriction);

    /**
     * Overload that deletes only the listed properties of a restriction. The single-argument form
     * takes no list.
     */
    boolean deleteEnforcedRestrictionProperties(String enforcedRestriction,
                                                List<String> enforcedRestrictionProperties);

    boolean deleteAllEnforcedPolicies();

}
