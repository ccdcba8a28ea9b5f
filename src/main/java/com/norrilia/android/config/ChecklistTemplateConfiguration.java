/*
 * Holds one node of the checklist template tree that AppConfig builds: a task's attributes as raw
 * strings, its child tasks in document order, and a language-to-id map of templates. The
 * no-argument constructor makes the unnamed root, the six-argument one a task node, and getSub
 * finds a direct child by name.
 */
package com.norrilia.android.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChecklistTemplateConfiguration {

    private String name;
    private String sync;
    private String notes;
    private String important;
    private String dueDateDays;
    private String status;
    /**
     * Children in the order their task elements appeared; starts empty and is null only if
     * setSubTasks replaces it with null.
     */
    private List<ChecklistTemplateConfiguration> subTasks = new ArrayList<ChecklistTemplateConfiguration>();
    /**
     * Language to template id, filled from templates elements inside this task or the root.
     */
    private Map<String, String> templates = new HashMap<String, String>();

    public ChecklistTemplateConfiguration() {
    }

    public ChecklistTemplateConfiguration( String name, String sync, String notes,
            String important, String dueDateDays, String status ) {
        this.name = name;
        this.sync = sync;
        this.notes = notes;
        this.important = important;
        this.dueDateDays = dueDateDays;
        this.status = status;
    }

    public String getName(){
        return name;
    }

    public void setName( String name ){
        this.name = name;
    }

    public String getSync(){
        return sync;
    }

    public void setSync( String sync ){
        this.sync = sync;
    }

    public String getNotes(){
        return notes;
    }

    /**
     * Sets the same field as setNotes.
     */
    public void setNote( String note ){
        this.notes = note;
    }

    public String getImportant(){
        return important;
    }

    public void setImportant( String important ){
        this.important = important;
    }

    public String getDueDateDays(){
        return dueDateDays;
    }

    public void setDueDateDays( String dueDateDays ){
        this.dueDateDays = dueDateDays;
    }

    public void setNotes( String notes ){
        this.notes = notes;
    }

    public String getStatus(){
        return status;
    }

    public void setStatus( String status ){
        this.status = status;
    }

    public List<ChecklistTemplateConfiguration> getSubTasks(){
        return subTasks;
    }

    public void setSubTasks( List<ChecklistTemplateConfiguration> subTasks ){
        this.subTasks = subTasks;
    }

    public Map<String, String> getTemplates(){
        return templates;
    }

    public void setTemplates( Map<String, String> templates ){
        this.templates = templates;
    }

    public String toString(){
        return name;
    }

    /**
     * Scans only direct children and returns the first whose name equals the argument, or null if
     * none does. The argument must not be null, since equals is called on it.
     */
    public ChecklistTemplateConfiguration getSub( String name ){
        if( subTasks != null )
            for( ChecklistTemplateConfiguration configuration : getSubTasks() )
                if( name.equals( configuration.getName() ) )
                    return configuration;
        return null;
    }

}
