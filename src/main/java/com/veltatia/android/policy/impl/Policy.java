/*
 * Mutable bean implementing IPolicy, with a setter for every field. equals compares id, name,
 * revision, description and immutable id, then the property lists element by element in order.
 * hashCode hashes the same fields except the properties, so equal policies always hash alike.
 */
package com.veltatia.android.policy.impl;

import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;

import java.util.List;
import java.util.Objects;

public class Policy implements IPolicy
{
    private Integer id;
    private String name;
    private String description;
    private Integer revision;
    private String immutableId;
    private List<Property> properties;
    
    /**
     * The defaults are zero and empty strings so that equals can call equals on these fields; only
     * properties starts null.
     */
    public Policy()
    {
        id = 0;
        name = ""; //$NON-NLS-1$
        description = ""; //$NON-NLS-1$
        revision = 0;
        immutableId = ""; //$NON-NLS-1$
        properties = null;
    }

    /**
     * Values are stored as given, including nulls, and the list is kept by reference rather than
     * copied.
     */
    public Policy(Integer newId, String newName, Integer newRevision, String newDescription, List<Property> newProperties, String newImmutableId)
    {
        id = newId;
        name = newName;
        revision = newRevision;
        description = newDescription;
        properties = newProperties;
        immutableId = newImmutableId;
    }
    
    @Override
    public Integer getId()
    {
        return id;
    }

    public void setId(Integer newId)
    {
        this.id = newId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String newName)
    {
        this.name = newName;
    }

    @Override
    public Integer getRevision()
    {
        return revision;
    }

    public void setRevision(Integer newRevision)
    {
        this.revision = newRevision;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String newDescription)
    {
        this.description = newDescription;
    }

    @Override
    public List<Property> getProperties()
    {
        // Returns the stored list itself, so changes to it change this policy.
        return properties;
    }
    
    public void setProperties(List<Property> newProperties)
    {
        properties = newProperties;
    }
    
    @SuppressWarnings("nls")
    @Override
    public boolean equals(Object newO)
    {
        // Starts true and is cleared by the first differing field. A non-Policy argument,
        // including null, yields false, while subclasses of Policy pass the instanceof test.
        boolean equal = true;
        
        if (newO instanceof Policy)
        {
            Policy rightP = (Policy) newO;
            
            // These checks call equals on this object's fields, so they rely on those fields being
            // non-null, as the no-arg constructor leaves them.
            if (!this.id.equals(rightP.getId()))
                equal = false;
            else if (!this.name.equals(rightP.getName()))
                equal = false;
            else if (!this.revision.equals(rightP.getRevision()))
                equal = false;
            else if (!this.description.equals(rightP.getDescription()))
                equal = false;
            else if (this.properties == null ? rightP.getProperties() != null
                    : rightP.getProperties() == null || this.properties.size() != rightP.getProperties().size())
                equal = false; 
            else if (!this.immutableId.equals(rightP.getImmutableId()))
                equal = false;
            else if (this.properties != null)
            {
                // Runs only when both lists are non-null and the same size. Properties are
                // compared by position, so [a, b] and [b, a] are unequal even though they hold the
                // same items.
                for (int i = 0; i < properties.size(); i++)
                {
                    Property leftProp = properties.get(i);
                    Property rightProp = rightP.getProperties().get(i);
                    
                    if (!leftProp.equals(rightProp))
                        return false;
                }
            }
        }
        else
            equal = false;

        return equal;
    }

    @Override
    public int hashCode()
    {
        // Properties are left out, so two policies that differ only in their properties get the
        // same hash, which equals allows.
        return Objects.hash(id, name, revision, description, immutableId);
    }

    @Override
    public Property getProperty(String newName)
    {
        Property result = null;
        
        // A linear scan returns the first property with the given name. It returns null when
        // properties is null or nothing matches.
        if (this.properties != null)
        {
            for (Property prop : this.properties)
            {
                if (prop.getName().equals(newName))
                {
                    result = prop;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public String getImmutableId()
    {
        return this.immutableId;
    }
    
    public void setImmutableId(String newImmutableId)
    {
        this.immutableId = newImmutableId;
    }
}
