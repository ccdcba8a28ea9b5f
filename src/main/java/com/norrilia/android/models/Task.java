/*
 * Models one serializable task or checklist node: ids and text fields, a status code, an
 * importance code, due-date and repeat-reminder fields, a tree of subtasks, and lists of media
 * ids, tags and sharing ids. Most members are plain getters and setters. The rest convert those
 * lists to and from comma-separated strings, derive flags such as hasReminder and isChecklist from
 * stored fields, and add or remove share ids for a Contact. List fields are stored and returned by
 * reference, so a list handed to a setter or taken from a getter is the live state that share,
 * unShare and removeMedia later change.
 */
package com.norrilia.android.models;

import com.norrilia.android.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Task implements Serializable {

    /**
     * isOpen and isCompleted each compare status with one of the first two codes, so a task set to
     * STATUS_DELETED (-1) reports neither open nor completed.
     */
    public static final int STATUS_OPEN = 0;
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_DELETED = -1;

    // importance

    public static final int Importance_HIGH = 10;
    /**
     * Only HIGH counts in isImportant. setImportant(false) writes LOW, so a NORMAL task reads as
     * not important and becomes LOW once setImportant(false) is called.
     */
    public static final int Importance_NORMAL = 5;
    public static final int Importance_LOW = 0;

    /**
     * Keys held in reminderType. hasRepeatReminder treats the four keys other than REPEAT_NONE_KEY
     * as a repeat, and any other value, null included, as no repeat.
     */
    public static final String REPEAT_NONE_KEY = "none";
    public static final String REPEAT_DAILY_KEY = "daily";
    public static final String REPEAT_WEEKLY_KEY = "weekly";
    public static final String REPEAT_MONTHLY_KEY = "monthly";
    public static final String REPEAT_ANNUALLY_KEY = "annually";

    public static final String[] REPEAT_OPTIONS = new String[] {REPEAT_NONE_KEY, REPEAT_DAILY_KEY, REPEAT_WEEKLY_KEY, REPEAT_MONTHLY_KEY, REPEAT_ANNUALLY_KEY};

    private long id;

    private String extId;

    /**
     * A fixed serialVersionUID keeps tasks serialized earlier readable after compatible field
     * changes; changing it makes those stored instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private Original original;
    private String name;
    private String url;
    private String expertName;
    private String expertUrl;
    private String excerpt;
    private String shareCode;
    private String picture;
    private String tips;
    private String assignedToAvatar;

    private String originalId;

    /**
     * Both counts start at zero and are among the few fields the copy constructor carries over.
     */
    private int publicUsersCount = 0;
    private int publicTasksCount = 0;
    private boolean mobileFriendly = false;

    public int getPublicUsersCount() {
        return publicUsersCount;
    }

    public void setPublicUsersCount(int publicUsersCount) {
        this.publicUsersCount = publicUsersCount;
    }

    public int getPublicTasksCount() {
        return publicTasksCount;
    }

    public void setPublicTasksCount(int publicTasksCount) {
        this.publicTasksCount = publicTasksCount;
    }

    /**
     * New tasks start open, so isOpen is true until setCompleted(true) or setDeleted is called.
     */
    private int status = STATUS_OPEN;

    private int importance = Importance_LOW;

    /**
     * Kept as an int that isPublic returns unchanged; this class gives no meaning to values other
     * than storing them.
     */
    private int isPublic = 0;

    private int position = 0;

    /**
     * A parentId of 0, the default for a new task, makes isChecklist return true.
     */
    private long parentId;
    private long ownerId;
    private long topId;
    /**
     * Starts as an empty string rather than null, so hasNotes is false and getNotes returns
     * non-null until setNotes(null) is called.
     */
    private String notes = "";
    private long assignedTo;

    /** Due Date format: yyyy-MM-dd (isodate) **/
    private String dueDate;
    private String dueDateTime;
    private String reminderType = null;
    private String reminderWhen = null;

    /**
     * Set separately from the subtasks list. hasSubtasks reads this count while getSubTasksSize
     * reads the list, so the two can disagree.
     */
    private int subtasksCount = 0;
    private List<String> mediaIds = new ArrayList<String>();
    private List<String> tags = new ArrayList<String>();

    private List<Task> subtasks = new ArrayList<Task>();

    private String lang = null;
    /**
     * These start as LinkedLists, but the string-based setters replace them with new ArrayLists.
     */
    private List<Long> shareAccountIds = new LinkedList<Long>();
    private List<Long> shareContactIds = new LinkedList<Long>();
    private boolean sync = true;

    public Task() {
    }

    /**
     * Copy constructor
     */
    public Task(Task sourceTask) {
        // Copies only name, id, expertUrl, extId, picture and the two public counts. Every other
        // field keeps its initializer value, for example status open, empty lists and parentId 0.
        this.setName(sourceTask.getName());
        this.setId(sourceTask.getId());
        this.setExpertUrl(sourceTask.getExpertUrl());
        this.setExtId(sourceTask.getExtId());
        this.setPicture(sourceTask.getPicture());
        setPublicTasksCount(sourceTask.getPublicTasksCount());
        setPublicUsersCount(sourceTask.getPublicUsersCount());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public Original getOriginal() {
        return original;
    }

    public void setOriginal(Original original) {
        this.original = original;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExpertName() {
        return expertName;
    }

    public void setExpertName(String expertName) {
        this.expertName = expertName;
    }

    public String getExpertUrl() {
        return expertUrl;
    }

    public void setExpertUrl(String expertUrl) {
        this.expertUrl = expertUrl;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getShareCode() {
        return shareCode;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getTopId() {
        return topId;
    }

    public void setTopId(long topId) {
        this.topId = topId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isCompleted() {
        return this.getStatus() == STATUS_COMPLETED;
    }

    public boolean isOpen() {
        return this.getStatus() == STATUS_OPEN;
    }

    /**
     * Passing false always writes STATUS_OPEN, so calling setCompleted(false) on a deleted task
     * makes it open again.
     */
    public void setCompleted(boolean completed) {
        if (completed) {
            this.status = STATUS_COMPLETED;
        } else {
            this.status = STATUS_OPEN;
        }
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setDeleted() {
        this.status = STATUS_DELETED;
    }

    public int isPublic() {
        return isPublic;
    }

    public void setPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean hasNotes() {
        // Whitespace-only notes count as no notes, because the text is trimmed before the length
        // check.
        return this.notes != null && this.notes.trim().length() > 0;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDueDateTime() {
        return dueDateTime;
    }

    public void setDueDateTime(String dueDateTime) {
        this.dueDateTime = dueDateTime;
    }

    public String getReminderType() {
        return reminderType;
    }

    public void setReminderType(String reminderType) {
        this.reminderType = reminderType;
    }

    public String getReminderWhen() {
        return reminderWhen;
    }

    public void setReminderWhen(String reminderWhen) {
        this.reminderWhen = reminderWhen;
    }

    public String getCommaSeparatedMediaIds() {
        // Joins the ids with commas and no spaces: ["a","b"] gives "a,b", while an empty or null
        // list gives "".
        StringBuilder commaSeparatedMediaIds = new StringBuilder("");
        if (this.mediaIds != null) {
            for (int i = 0; i < mediaIds.size(); i++) {
                if (i == 0) {
                    commaSeparatedMediaIds.append(this.mediaIds.get(i));
                } else {
                    commaSeparatedMediaIds.append(",");
                    commaSeparatedMediaIds.append(this.mediaIds.get(i));
                }
            }
        }
        return commaSeparatedMediaIds.toString();
    }

    public void setMediaIds(String commaSeparatedMediaIds) {
        // A null or blank argument leaves the current list untouched. Parts are not trimmed, so "
        // a, b" yields " a" and " b".
        if (commaSeparatedMediaIds != null && commaSeparatedMediaIds.trim().length() > 0) {
            String[] mediaIdsArray = commaSeparatedMediaIds.split(",");
            ArrayList<String> ids = new ArrayList<String>();
            for (String mediaId : mediaIdsArray) {
                ids.add(mediaId);
            }

            // split(",") drops trailing empty strings, so an input such as "," yields no parts;
            // this check then keeps the existing list instead of clearing it.
            if (ids.size() > 0) {
                this.setMediaIds(ids);
            }
        }
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public List<String> getMediaIds() {
        return mediaIds;
    }

    public void setMediaIds(List<String> mediaIds) {
        // The given list is stored as is, so later changes by the caller show up in this task.
        this.mediaIds = mediaIds;
    }

    public boolean hasAttachments() {
        // Reads the list itself, so an empty list counts as no attachments.
        return mediaIds != null && mediaIds.size() > 0;
    }

    public String getCommaSeparatedTags() {
        StringBuilder commaSeparatedTags = new StringBuilder("");
        if (this.tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                if (i == 0) {
                    commaSeparatedTags.append(this.tags.get(i));
                } else {
                    commaSeparatedTags.append(",");
                    commaSeparatedTags.append(this.tags.get(i));
                }
            }
        }
        return commaSeparatedTags.toString();
    }

    public void setTags(String commaSeparatedTags) {
        // Unlike setMediaIds, there is no blank check here: "" yields a one-element list holding
        // an empty tag, and only null leaves the tags unchanged.
        if (commaSeparatedTags != null) {
            String[] tagsArray = commaSeparatedTags.split(",");
            ArrayList<String> tagsList = new ArrayList<String>();
            for (String tag : tagsArray) {
                tagsList.add(tag);
            }

            this.setTags(tagsList);
        }
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Takes an ArrayList rather than a List, so the string overload above can hand over its
     * freshly built list.
     */
    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public ArrayList<String> getSubTaskNames() {
        // Names come back in the same order as the subtasks list.
        ArrayList<String> names = new ArrayList<String>();
        for (Task task : this.getSubTasks()) {
            names.add(task.getName());
        }
        return names;
    }

    public List<Task> getSubTasks() {
        return subtasks;
    }

    public void setSubtasks(List<Task> subTasks) {
        this.subtasks = subTasks;
    }

    public int getSubtasksCount() {
        return subtasksCount;
    }

    public boolean hasSubtasks() {
        // Reads the stored count, not the subtasks list size.
        return getSubtasksCount() > 0;
    }

    public void setSubtasksCount(int count) {
        this.subtasksCount = count;
    }

    public String getCommaSeparatedShareAccountContactIds() {
        StringBuilder commaSeparatedIds = new StringBuilder("");

        // The union in a HashSet drops ids found in both lists. For example, accounts [3,5] and
        // contacts [5,7] give the three ids 3, 5 and 7. Both lists must be non-null here.
        Set<Long> comb = new HashSet<Long>(shareAccountIds);
        comb.addAll(shareContactIds);

        boolean first = true;

        // Iteration follows the HashSet, so the order of the joined ids is not the order of either
        // list.
        for (Long id : comb) {
            if (first == true) {
                commaSeparatedIds.append(id);
                first = false;
            } else {
                commaSeparatedIds.append(",");
                commaSeparatedIds.append(id);
            }
        }

        return commaSeparatedIds.toString();
    }

    public String getCommaSeparatedShareAccountIds() {
        StringBuilder commaSeparatedIds = new StringBuilder("");
        if (shareAccountIds != null) {
            for (int i = 0; i < shareAccountIds.size(); i++) {
                if (i == 0) {
                    commaSeparatedIds.append(this.shareAccountIds.get(i));
                } else {
                    commaSeparatedIds.append(",");
                    commaSeparatedIds.append(this.shareAccountIds.get(i));
                }
            }
        }
        return commaSeparatedIds.toString();
    }

    public void setShareAccountIds(String commaSeparatedShareAccountIds) {
        // Unlike setMediaIds, a null or empty argument replaces the current ids with an empty
        // list.
        ArrayList<Long> idsList = new ArrayList<Long>();

        if (commaSeparatedShareAccountIds != null && !"".equals(commaSeparatedShareAccountIds)) {
            String[] shareAccountIdsArray = commaSeparatedShareAccountIds.split(",");

            for (String sId : shareAccountIdsArray) {
                // Parts are not trimmed before parsing, so "4,9" gives [4,9], while "4, 9" makes
                // Long.parseLong throw NumberFormatException on " 9".
                idsList.add(Long.parseLong(sId));
            }
        }

        this.setShareAccountIds(idsList);
    }

    public List<Long> getShareAccountIds() {
        return shareAccountIds;
    }

    public void setShareAccountIds(List<Long> shareAccountIds) {
        this.shareAccountIds = shareAccountIds;
    }

    public String getCommaSeparatedShareContactIds() {
        StringBuilder commaSeparatedIds = new StringBuilder("");
        if (shareContactIds != null) {
            for (int i = 0; i < shareContactIds.size(); i++) {
                if (i == 0) {
                    commaSeparatedIds.append(this.shareContactIds.get(i));
                } else {
                    commaSeparatedIds.append(",");
                    commaSeparatedIds.append(this.shareContactIds.get(i));
                }
            }
        }
        return commaSeparatedIds.toString();
    }

    public void setShareContactIds(String commaSeparatedShareContactIds) {
        ArrayList<Long> shareIdsList = new ArrayList<Long>();

        if (commaSeparatedShareContactIds != null && !"".equals(commaSeparatedShareContactIds)) {
            String[] shareContactIdsArray = commaSeparatedShareContactIds.split(",");

            for (String sId : shareContactIdsArray) {
                shareIdsList.add(Long.parseLong(sId));
            }
        }

        this.setShareContactIds(shareIdsList);
    }

    public List<Long> getShareContactIds() {
        return shareContactIds;
    }

    public void setShareContactIds(List<Long> shareContactIds) {
        this.shareContactIds = shareContactIds;
    }

    public long getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(long assignedTo) {
        this.assignedTo = assignedTo;
    }

    public String getAssignedToAvatar() {
        return assignedToAvatar;
    }

    public void setAssignedToAvatar(String assignedToAvatar) {
        this.assignedToAvatar = assignedToAvatar;
    }

    public boolean isImportant() {
        // Only exactly HIGH (10) counts; NORMAL (5) does not.
        return this.getImportance() == Importance_HIGH;
    }

    public void setImportant(boolean important) {
        if (important) {
            this.setImportance(Importance_HIGH);
        } else {
            this.setImportance(Importance_LOW);
        }
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    public boolean isMobileFriendly() {
        return mobileFriendly;
    }

    public void setMobileFriendly(boolean mobileFriendly) {
        this.mobileFriendly = mobileFriendly;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    /**
     * Has package-private visibility, unlike the other fields, so code in the same package can
     * read or write it without the accessors.
     */
    String originalJson = null;

    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    @Override
    public String toString() {
        // A task with no name prints as a container. Both forms append the subtasks list, whose
        // toString calls each subtask's toString in turn.
        if (null == name) {
            return "Task Container:" + subtasks;
        }
        return name + ":" + extId + ":" + id + ":pos:" + position + ":" + subtasks;
    }

    public boolean hasDueDateReminder() {
        String dueDate = this.getDueDate();
        if (!StringUtils.isEmpty(dueDate)) {
            try {
                // A new formatter is built on each call because SimpleDateFormat instances are not
                // thread-safe. parse(String) is lenient by default and may stop before the end of
                // the text, so a value whose start matches yyyy-MM-dd counts. dueDateTime is not
                // consulted.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                f.parse(dueDate);
                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    public boolean hasRepeatReminder() {
        String repeat = this.getReminderType();
        // reminderType must be one of the four repeating keys; REPEAT_NONE_KEY, null or any other
        // string means no repeat reminder.
        if (!(REPEAT_DAILY_KEY.equals(repeat) || REPEAT_WEEKLY_KEY.equals(repeat) || REPEAT_MONTHLY_KEY.equals(repeat) || REPEAT_ANNUALLY_KEY.equals(repeat))) {
            return false;
        }

        String when = this.getReminderWhen();
        // Any non-null reminderWhen is enough, including an empty string.
        if (when != null) {
            return true;
        }

        return false;
    }

    public boolean hasReminder() {
        // The repeat check runs first, and the date parse happens only when there is no repeat
        // reminder.
        if (hasRepeatReminder() == true) {
            return true;
        } else if (hasDueDateReminder()) {
            return true;
        }
        return false;
    }

    public boolean hasContacts() {
        boolean result = false;

        // True when either share list has at least one id.
        if (this.shareContactIds != null && this.shareContactIds.size() > 0) {
            result = true;
        } else if (this.shareAccountIds != null && this.shareAccountIds.size() > 0) {
            result = true;
        }
        return result;
    }

    public boolean hasContact(Long contactId) {
        boolean result = false;

        if (this.shareAccountIds != null) {
            // longValue() is boxed back to Long, so contains compares by Long.equals. contactId
            // must be non-null.
            result = this.shareAccountIds.contains(contactId.longValue());
        }

        if (result == true) {
            return result;
        }

        if (this.shareContactIds == null) {
            return false;
        }

        return this.shareContactIds.contains(contactId.longValue());
    }

    public int getSubTasksSize() {
        return subtasks == null ? 0 : subtasks.size();
    }

    /**
     * Returns null, rather than throwing, for a null list or a position outside 0 to size-1.
     */
    public Task getSubTaskAtPosition(int position) {
        if (subtasks == null) {
            return null;
        }

        if (position < subtasks.size() && position >= 0) {
            return subtasks.get(position);
        }

        return null;
    }

    public boolean share(Contact c) {
        // Returns false only for a null contact. A contact with an empty ext account id goes to
        // the contact list, and any other contact goes to the account list. The same id can be
        // added more than once.
        boolean success = true;
        if (c == null) {
            success = false;
        } else {
            if (StringUtils.isEmpty(c.getExtAccountId()) == true) {
                this.getShareContactIds().add(c.getId());
            } else {
                this.getShareAccountIds().add(c.getId());
            }
        }
        return success;
    }

    public boolean unShare(Contact contact) {

        boolean success = false;

        if (contact != null) {
            // The contact list is tried first, and the account list is tried only when nothing was
            // removed there. The result is true if either list dropped one matching entry.
            success = this.getShareContactIds().remove(contact.getId());
            if (success == false) {
                success = this.getShareAccountIds().remove(contact.getId());
            } else {
                success = true;
            }
        }
        return success;
    }

    public boolean removeMedia(String extId) {
        boolean result = false;
        if (this.mediaIds != null && extId != null) {
            // Removes only the first entry equal to extId; a null list or null extId gives false.
            result = this.mediaIds.remove(extId);
        }
        return result;
    }

    public boolean isChecklist() {
        // True for any task whose parentId is 0, including one whose parent was never set.
        return this.parentId == 0;
    }

}
