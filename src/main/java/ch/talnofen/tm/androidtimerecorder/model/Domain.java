/*
 * Holds one domain's attributes as mutable fields with getters and setters: id, name, password
 * check value, admin flag and info, sort order, visibility state and sync state. Identity rests on
 * domainID alone, since equals and hashCode compare only that. Two Domain objects with the same id
 * but different names are therefore equal. clone is the field-by-field copy from Object.clone.
 */
package ch.talnofen.tm.androidtimerecorder.model;

public class Domain implements Cloneable {

    private String domainID;

    private String name;

    private String pwdCheck;

    private boolean admin;

    private String adminInfo;

    private int sortOrder;

    private DomainState domainState;

    private SyncState syncState;

    /**
     * Not set by the constructor, so it stays null until setLastChange is called.
     */
    private String lastChange;

    public static final int FLAG_PARALLEL_RECORDING = 0x01;

    public Domain(String domainID, String name, String pwdCheck, boolean admin, int sortOrder, DomainState domainState, SyncState syncState, String adminInfo) {
        super();
        this.domainID = domainID;
        this.name = name;
        this.pwdCheck = pwdCheck;
        this.sortOrder = sortOrder;
        this.domainState = domainState;
        this.syncState = syncState;
        this.admin = admin;
        this.adminInfo = adminInfo;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public DomainState getDomainState() {
        return domainState;
    }

    public void setDomainState(DomainState domainState) {
        this.domainState = domainState;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    public String getLastChange() {
        return lastChange;
    }

    public void setLastChange(String lastChange) {
        this.lastChange = lastChange;
    }

    public String getDomainID() {
        return domainID;
    }

    /**
     * Returns the name with a fixed marker symbol and a space in front when syncState is
     * NO_SYNC_DELETED. In every other state it returns the plain name.
     */
    public String getNameStated() {
        if (syncState == SyncState.NO_SYNC_DELETED) {
            return "\u21ae " + name;
        } else {
            return name;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPwdCheck() {
        return pwdCheck;
    }

    public void setPwdCheck(String pwdCheck) {
        this.pwdCheck = pwdCheck;
    }

    public void setDomainID(String domainID) {
        this.domainID = domainID;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getAdminInfo() {
        return adminInfo;
    }

    public void setAdminInfo(String adminInfo) {
        this.adminInfo = adminInfo;
    }

    /**
     * Only domainID is compared, which keeps equals consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Domain domain = (Domain) o;
        return domainID.equals(domain.domainID);
    }

    @Override
    public int hashCode() {
        return domainID.hashCode();
    }

    /**
     * Object.clone copies the fields one by one. Strings and enum constants are shared but cannot
     * change, so the copy can be altered through its setters without affecting the original.
     */
    @Override
    protected Domain clone() throws CloneNotSupportedException {
        return (Domain) super.clone();
    }

    @Override
    public String toString() {
        return "Domain{" +
                "domainID=" + domainID +
                ", name='" + name + '\'' +
                '}';
    }
}
