/*
 * Holds one assessment target's type, display name, host and login credentials, and trims every
 * string it stores. Identity for equals and hashCode rests on the target name alone, so two
 * targets with the same name count as duplicates in hash-based collections.
 */
package com.vmware.assetmanagement.modle;

public class AssessmentTarget {

    /**
     * -1 means no type keyword was recognised; setTargetType leaves the value unchanged when
     * nothing matches.
     */
    private int targetType=-1;
    private String targetName;
    private String hostname;
    private String username;
    private String passwd;

    public int getTargetType() {
        return targetType;
    }

    // 1 = ESX host, 0 = vCenter; later matches take precedence
    public void setTargetType(String targetTypeStr) {
        // The checks are case-insensitive substring tests, so "vCenter-host" first sets 1 on
        // "host", then 0 on "vc" and "center", and ends at 0.
        if (targetTypeStr.toLowerCase().contains("esx")) {
            this.targetType = 1;
        }
        if (targetTypeStr.toLowerCase().contains("host")) {
            this.targetType = 1;
        }
        if (targetTypeStr.toLowerCase().contains("vc")) {
            this.targetType = 0;
        }
        if (targetTypeStr.toLowerCase().contains("center")) {
            this.targetType = 0;
        }
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName.trim();
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname.trim();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username.trim();
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd.trim();
    }

    /**
     * Any null argument throws NullPointerException from toLowerCase or trim.
     */
    public AssessmentTarget(String targetTypeStr,String targetName, String hostname, String username, String passwd) {
        setTargetType(targetTypeStr);
        this.targetName = targetName.trim();
        this.hostname = hostname.trim();
        this.username = username.trim();
        this.passwd = passwd.trim();
    }

    @Override
    public boolean equals(Object o){
        return (o instanceof AssessmentTarget && ((AssessmentTarget) o).getTargetName().equals(targetName));
    }

    @Override
    public int hashCode(){
        return targetName.hashCode();
    }

}
