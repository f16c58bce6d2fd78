package ch.talnofen.tm.androidtimerecorder.sync;
import android.os.AsyncTask;

import ch.talnofen.tm.androidtimerecorder.DataMediator;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.crypt.Encryptor;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import com.appspot.ggt_test_2.gttSync.model.GttSyncEntry;
import com.appspot.ggt_test_2.gttSync.model.Project;
import com.appspot.ggt_test_2.gttSync.model.PwdCheckObject;
import com.appspot.ggt_test_2.gttSync.model.Task;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encrypts outgoing sync data and decrypts incoming sync data, each with the password of the
 * domain the element belongs to. Both directions change the request or response objects in place.
 * Elements that cannot be processed are taken out of their lists.
 */
public class AsyncSynchronizationTask extends AsyncTask<Void, Void, Object> {

    private TimeRecorderActivity timeRecorderActivity;
	
    /**
     * Holds a domain's id, name and pwdCheck in one shape, whether it was found in the transferred
     * domain list or in the local DataMediator cache.
     */
    static class DomainInfo {
    	private String id;
    	private String name;
    	private String pwdCheck;
    	
    	public DomainInfo(String id, String name, String pwdCheck) {
			this.id = id;
			this.name = name;
			this.pwdCheck = pwdCheck;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
		
		public String getPwdCheck() {
			return pwdCheck;
		}
    }

    /**
     * Both lists are always appended together, so index i in domainNames belongs to index i in
     * domainIds. Duplicates are checked against the ids only.
     */
    static class DownloadDecryptResult {
        List<String> domainNames = new ArrayList<String>();
        List<String> domainIds = new ArrayList<String>();

        public List<String> getDomainNames() {
            return domainNames;
        }

        public List<String> getDomainIds() {
            return domainIds;
        }
    }

    /**
     * Names of the domains in which at least one element failed to encrypt. Each name appears
     * once.
     */
    static class UploadEncryptResult {
        List<String> domainNames = new ArrayList<String>();

        public List<String> getDomainNames() {
            return domainNames;
        }
    }

    /**
     * Encrypts the name, extra1 and extra2 of projects and tasks, and the taskdetail and location
     * of entries, using the password of each element's domain. Elements whose encryption throws
     * are removed from the request. Sets one PwdCheckObject for each domain where a name,
     * taskdetail or location was encrypted. Returns the names of the domains that had failures.
     */
    private UploadEncryptResult encryptUpload(TransferSyncRequest transferSyncRequest, Map<String, String> mapDomainEncryptionPasswords) {
    	UploadEncryptResult uploadEncryptResult = new UploadEncryptResult();
    	
    	// Rejected elements are only collected here and removed after the loops. Removing them
    	// inside a for-each over the same list would throw ConcurrentModificationException.
    	List<Object> rejectedElementList = new ArrayList<Object>();
    	
    	// Holds one pwdCheck per domain id. The null check before each put keeps the first value
    	// seen.
    	Map<String, String> mapDomainIdPwdCheck = new HashMap<String, String>();

    	if (transferSyncRequest.getProjects() != null) {
    		for (Project project : transferSyncRequest.getProjects()) {
    			// A project whose domain cannot be resolved is skipped and left exactly as it is.
    			DomainInfo domainInfo = lookupDomainInfoByProjectId(transferSyncRequest.getDomains(), transferSyncRequest.getProjects(),
        				 transferSyncRequest.getTasks(), project.getId());
        		if (domainInfo != null) {
            		String domainEncryptionPassword = mapDomainEncryptionPasswords.get(domainInfo.getId());
            		try {
            			if ((project.getName() != null) && (!project.getName().isEmpty())) {
                			// The cipher text is trimmed so whitespace around the encryptor's
                			// output is not sent.
                			project.setName(Encryptor.getInstance().encrypt(domainEncryptionPassword, project.getName()).trim());
                			// Only an encrypted name sets the encrypted flag and registers the
                			// domain's pwdCheck. The extra fields do neither.
                			project.setEncrypted(true);
                			if (mapDomainIdPwdCheck.get(domainInfo.getId()) == null) {
                				mapDomainIdPwdCheck.put(domainInfo.getId(), domainInfo.getPwdCheck());
                			}
            			}
            			if ((project.getExtra1() != null) && (!project.getExtra1().isEmpty())) {
                			project.setExtra1(Encryptor.getInstance().encrypt(domainEncryptionPassword, project.getExtra1()).trim());
            			}
            			if ((project.getExtra2() != null) && (!project.getExtra2().isEmpty())) {
                			project.setExtra2(Encryptor.getInstance().encrypt(domainEncryptionPassword, project.getExtra2()).trim());
            			}
            		} catch (Exception e) {
            			// An exception on any field rejects the whole project. Fields already
            			// encrypted before the failure stay changed on the rejected object.
            			if (!uploadEncryptResult.getDomainNames().contains(domainInfo.getName())) {
            				uploadEncryptResult.getDomainNames().add(domainInfo.getName());
            			}
            			rejectedElementList.add(project);
            		}
        		}
    		}
    	}
    	
    	if (transferSyncRequest.getTasks() != null) {
    		for (Task task : transferSyncRequest.getTasks()) {
    			DomainInfo domainInfo = lookupDomainInfoByTaskId(transferSyncRequest.getDomains(), transferSyncRequest.getProjects(),
        				 transferSyncRequest.getTasks(), task.getId());
        		if (domainInfo != null) {
        			String domainEncryptionPassword = mapDomainEncryptionPasswords.get(domainInfo.getId());
            		try {
            			if ((task.getName() != null) && (!task.getName().isEmpty())) {
                			task.setName(Encryptor.getInstance().encrypt(domainEncryptionPassword, task.getName()).trim());
                			task.setEncrypted(true);
                			if (mapDomainIdPwdCheck.get(domainInfo.getId()) == null) {
                				mapDomainIdPwdCheck.put(domainInfo.getId(), domainInfo.getPwdCheck());
                			}
            			}
            			if ((task.getExtra1() != null) && (!task.getExtra1().isEmpty())) {
                			task.setExtra1(Encryptor.getInstance().encrypt(domainEncryptionPassword, task.getExtra1()).trim());
            			}
            			if ((task.getExtra2() != null) && (!task.getExtra2().isEmpty())) {
                			task.setExtra2(Encryptor.getInstance().encrypt(domainEncryptionPassword, task.getExtra2()).trim());
            			}
            		} catch (Exception e) {
            			if (!uploadEncryptResult.getDomainNames().contains(domainInfo.getName())) {
            				uploadEncryptResult.getDomainNames().add(domainInfo.getName());
            			}
            			rejectedElementList.add(task);
            		}
        		}
    		}
    	}
    	
    	if (transferSyncRequest.getEntriesLocalCopy() != null) {
    		for (Entry entry : transferSyncRequest.getEntriesLocalCopy()) {
    			if ((entry.getTaskdetail() != null) && !entry.getTaskdetail().isEmpty()) {
            		// Entries take their domain straight from their local project, not through the
            		// lookup methods.
            		String domainEncryptionPassword = mapDomainEncryptionPasswords.get(entry.getProject().getDomain().getDomainID());
            		try {
                		entry.setTaskdetail(Encryptor.getInstance().encrypt(domainEncryptionPassword, entry.getTaskdetail()).trim());
                		entry.setEncrypted(true);
            			if (mapDomainIdPwdCheck.get(entry.getProject().getDomain().getDomainID()) == null) {
            				mapDomainIdPwdCheck.put(entry.getProject().getDomain().getDomainID(), entry.getProject().getDomain().getPwdCheck());
            			}
            		} catch (Exception e) {
            			if (!uploadEncryptResult.getDomainNames().contains(entry.getProject().getDomain().getName())) {
            				uploadEncryptResult.getDomainNames().add(entry.getProject().getDomain().getName());
            			}
            			rejectedElementList.add(entry);
            		}
    			}
    			if ((entry.getLocation() != null) && !entry.getLocation().isEmpty()) {
            		String domainEncryptionPassword = mapDomainEncryptionPasswords.get(entry.getProject().getDomain().getDomainID());
            		try {
                		entry.setLocation(Encryptor.getInstance().encrypt(domainEncryptionPassword, entry.getLocation()).trim());
                		entry.setEncrypted(true);
            			if (mapDomainIdPwdCheck.get(entry.getProject().getDomain().getDomainID()) == null) {
            				mapDomainIdPwdCheck.put(entry.getProject().getDomain().getDomainID(), entry.getProject().getDomain().getPwdCheck());
            			}
            		} catch (Exception e) {
            			if (!uploadEncryptResult.getDomainNames().contains(entry.getProject().getDomain().getName())) {
            				uploadEncryptResult.getDomainNames().add(entry.getProject().getDomain().getName());
            			}
            			// An entry that fails on both fields is added twice. The second remove
            			// finds nothing and has no effect.
            			rejectedElementList.add(entry);
            		}
    			}
    		}
    	}

    	// If nothing was encrypted, this list is empty. It still always replaces whatever pwdCheck
    	// objects the request held before.
    	List<PwdCheckObject> pwdCheckObjectList = new ArrayList<PwdCheckObject>();
    	for (Map.Entry<String, String> mapDomainIdPwdCheckEntry : mapDomainIdPwdCheck.entrySet()) {
    		PwdCheckObject pwdCheckObject = new PwdCheckObject();
    		pwdCheckObject.setDomainId(mapDomainIdPwdCheckEntry.getKey());
    		pwdCheckObject.setPwdCheck(mapDomainIdPwdCheckEntry.getValue());
    		pwdCheckObjectList.add(pwdCheckObject);
    	}
    	
    	transferSyncRequest.setPwdCheckObjects(pwdCheckObjectList);

    	// The rejected list mixes projects, tasks and entries, so each object is removed by
    	// equals() from every list. Lists that do not contain it stay unchanged.
    	for (Object rejectedObj : rejectedElementList) {
    		if (transferSyncRequest.getProjects() != null) {
    			transferSyncRequest.getProjects().remove(rejectedObj);
    		}
    		if (transferSyncRequest.getTasks() != null) {
    			transferSyncRequest.getTasks().remove(rejectedObj);
    		}
    		if (transferSyncRequest.getEntries() != null) {
    			transferSyncRequest.getEntriesLocalCopy().remove(rejectedObj);
    		}
    	}

    	return uploadEncryptResult;
    }
    
    /**
     * Decrypts projects, tasks and entries in place with the locally stored domain passwords.
     * Elements that stay encrypted are removed. Progress is set to 41, 42 and 43 after each of the
     * three phases. Returns every domain that has no password or had a failed decryption.
     */
    private DownloadDecryptResult decryptDownload(TransferSyncResponse transferSyncSummary) {
    	DownloadDecryptResult downloadDecryptResult = new DownloadDecryptResult();

    	// Holds only elements that are still encrypted. An element that is read-only but already
    	// plain text stays in the response, and only its domain is reported.
    	List<Object> readOnlyElementList = new ArrayList<Object>();
    	// Shared by every decryptElement call in this run. Once a domain's password is judged
    	// wrong, later elements of that domain are not tried at all.
    	List<String> wrongPwdDomainIdList = new ArrayList<String>();

    	// Loaded on the first element whose domain resolves. It stays null when no domain
    	// resolves, and is never read in that case.
    	Map<String, String> mapDomainPassword = null;

    	// These timing and count values are only used for the two log lines at the end.
    	long sumLookupDomainInfoNano = 0;
    	Long newLookupDomainInfoNano;
    	long lookupDomainStartNano;
    	long sumEntryDecryptTime = 0;
    	long recentEntryDecryptTime;
    	int sumEntryDecryptCount = 0;
    	
    	String decryptedStringResult;
    	
		if (transferSyncSummary.getProjects() != null) {
    		for (Project project : transferSyncSummary.getProjects()) {
    			boolean readOnlyElement = false;
    			boolean decryptSuccessful = true;
        		
    			lookupDomainStartNano = System.nanoTime();
    			DomainInfo domainInfo = lookupDomainInfoByProjectId(transferSyncSummary.getDomains(), transferSyncSummary.getProjects(),
        				 transferSyncSummary.getTasks(), project.getId());
    			newLookupDomainInfoNano = System.nanoTime() - lookupDomainStartNano;
    			sumLookupDomainInfoNano += newLookupDomainInfoNano;
    			
        		if (domainInfo != null) {
        			if (mapDomainPassword == null) {
        				mapDomainPassword = TimeRecorderActivity.lookupMapDomainEncryptionPasswords(timeRecorderActivity);
        			}
					String domainPassword = mapDomainPassword.get(domainInfo.getId());
        			if (domainPassword == null) {
        				Logger.debug("AsyncSynchronizationTask", "decryptDownload() - Kein Decrypt für Projekt mit ID " + project.getId() + " (password = null)");
        				// without a password the element is read-only; elements still encrypted are dropped
        				readOnlyElement = true;
            			// A missing encrypted flag counts as encrypted, so such a project is
            			// dropped.
            			if ((project.getEncrypted() == null) || project.getEncrypted()) {
	        				decryptSuccessful = false;
            			}
        			} else {
	        			if (project.getEncrypted()) {
	        				recentEntryDecryptTime = System.nanoTime();
	        				// A failed name leaves encrypted set to true, so the project is
	        				// removed. The extra fields are still attempted, which also records a
	        				// wrong password for later elements.
	        				decryptedStringResult = decryptElement(wrongPwdDomainIdList, project.getName(), project.getId(), "Project", domainInfo, domainPassword);
	        				sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	        				if (decryptedStringResult != null) {
	        					project.setName(decryptedStringResult);
	        					project.setEncrypted(false);
	        				} else {
	        					decryptSuccessful = false;	
	        				}
	            			if ((project.getExtra1() != null) && (!project.getExtra1().isEmpty())) {
	            				recentEntryDecryptTime = System.nanoTime();
	            				decryptedStringResult = decryptElement(wrongPwdDomainIdList, project.getExtra1(), project.getId(), "Project-Extra1", domainInfo, domainPassword);
	            				sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	            				if (decryptedStringResult != null) {
	            					project.setExtra1(decryptedStringResult);
	            				} else {
	            					decryptSuccessful = false;
	            				}
	            			}
	            			if ((project.getExtra2() != null) && (!project.getExtra2().isEmpty())) {
	            				recentEntryDecryptTime = System.nanoTime();
	            				decryptedStringResult = decryptElement(wrongPwdDomainIdList, project.getExtra2(), project.getId(), "Project-Extra2", domainInfo, domainPassword);
	            				sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	            				if (decryptedStringResult != null) {
	            					project.setExtra2(decryptedStringResult);
	            				} else {
	            					decryptSuccessful = false;
	            				}
	            			}
	        			}
        			}
        			// Every element of a domain without a password reports that domain, even when
        			// the element itself is kept.
        			if (!decryptSuccessful || readOnlyElement) {
        				if (!decryptSuccessful) {
        					readOnlyElementList.add(project);
        				}
        				if (!downloadDecryptResult.getDomainIds().contains(domainInfo.getId())) {
        					downloadDecryptResult.getDomainIds().add(domainInfo.getId());
        					downloadDecryptResult.getDomainNames().add(domainInfo.getName());
        				}
        			}
        		}
    		}
    	}

    	timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(41f);

    	if (transferSyncSummary.getTasks() != null) {
    		for (Task task : transferSyncSummary.getTasks()) {
    			boolean readOnlyElement = false;
    			boolean decryptSuccessful = true;
        		
    			lookupDomainStartNano = System.nanoTime();
    			DomainInfo domainInfo = lookupDomainInfoByTaskId(transferSyncSummary.getDomains(), transferSyncSummary.getProjects(),
        				 transferSyncSummary.getTasks(), task.getId());
    			newLookupDomainInfoNano = System.nanoTime() - lookupDomainStartNano;
    			sumLookupDomainInfoNano += newLookupDomainInfoNano;

        		if (domainInfo != null) {
        			if (mapDomainPassword == null) {
        				mapDomainPassword = TimeRecorderActivity.lookupMapDomainEncryptionPasswords(timeRecorderActivity);
        			}
					String domainPassword = mapDomainPassword.get(domainInfo.getId());
        			if (domainPassword != null) {
	        			if (task.getEncrypted()) {
		        			recentEntryDecryptTime = System.nanoTime();
		        			decryptedStringResult = decryptElement(wrongPwdDomainIdList, task.getName(), task.getId(), "Task", domainInfo, domainPassword);
		        			sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	        				if (decryptedStringResult != null) {
	        					task.setName(decryptedStringResult);
	        					task.setEncrypted(false);
	        				} else {
	        					decryptSuccessful = false;
	        				}
	            			if ((task.getExtra1() != null) && (!task.getExtra1().isEmpty())) {
	        					recentEntryDecryptTime = System.nanoTime();
	        					decryptedStringResult = decryptElement(wrongPwdDomainIdList, task.getExtra1(), task.getId(), "Task-Extra1", domainInfo, domainPassword);
	        					sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	        					if (decryptedStringResult != null) {
	        						task.setExtra1(decryptedStringResult);
	        					} else {
	        						decryptSuccessful = false;
	        					}
	                		}
	            			if ((task.getExtra2() != null) && (!task.getExtra2().isEmpty())) {
	                			recentEntryDecryptTime = System.nanoTime();
	                			decryptedStringResult = decryptElement(wrongPwdDomainIdList, task.getExtra2(), task.getId(), "Task-Extra2", domainInfo, domainPassword);
	                			sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	        					if (decryptedStringResult != null) {
	        						task.setExtra2(decryptedStringResult);
	        					} else {
	        						decryptSuccessful = false;
	        					}
	            			}
	        			}
        			} else {
        				Logger.debug("AsyncSynchronizationTask","decryptDownload() - Kein Decrypt für Task mit ID " + task.getId() + " (password = null)");
        				readOnlyElement = true;
            			if ((task.getEncrypted() == null) || task.getEncrypted()) {
	        				decryptSuccessful = false;
            			}
        			}

        			if (!decryptSuccessful || readOnlyElement) {
        				if (!decryptSuccessful) {
        					readOnlyElementList.add(task);
        				}
        				if (!downloadDecryptResult.getDomainIds().contains(domainInfo.getId())) {
        					downloadDecryptResult.getDomainIds().add(domainInfo.getId());
        					downloadDecryptResult.getDomainNames().add(domainInfo.getName());
        				}
        			}
        		}
    		}
    	}

    	timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(42f);

    	if (transferSyncSummary.getEntriesLocalCopy() != null) {
    		for (GttSyncEntry gttSyncEntry : transferSyncSummary.getEntriesLocalCopy()) {
				boolean readOnlyElement = false;
    			boolean decryptSuccessful = true;

    			lookupDomainStartNano = System.nanoTime();
    			// An entry only carries a task id, so its domain is resolved through task, then
    			// project, then domain.
    			DomainInfo domainInfo = lookupDomainInfoByTaskId(transferSyncSummary.getDomains(), transferSyncSummary.getProjects(),
       				 transferSyncSummary.getTasks(), gttSyncEntry.getTaskId());
    			newLookupDomainInfoNano = System.nanoTime() - lookupDomainStartNano;
    			sumLookupDomainInfoNano += newLookupDomainInfoNano;

        		if (domainInfo != null) {
        			if (mapDomainPassword == null) {
        				mapDomainPassword = TimeRecorderActivity.lookupMapDomainEncryptionPasswords(timeRecorderActivity);
        			}
					String domainPassword = mapDomainPassword.get(domainInfo.getId());
        			if (domainPassword != null) {
	        			if (gttSyncEntry.getEncrypted()) {
		    				if (gttSyncEntry.getDetail() != null && (!gttSyncEntry.getDetail().isEmpty())) {
				    			recentEntryDecryptTime = System.nanoTime();
				    			decryptedStringResult = decryptElement(wrongPwdDomainIdList, gttSyncEntry.getDetail(), gttSyncEntry.getId(), "Entry", domainInfo, domainPassword);
				    			// Only entry fields are counted, at most two per entry, so the
				    			// logged count leaves out projects and tasks.
				    			sumEntryDecryptCount += 1;
				    			sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
		        				if (decryptedStringResult != null) {
		        					gttSyncEntry.setDetail(decryptedStringResult);
		        					gttSyncEntry.setEncrypted(false);
		        				} else {
		        					decryptSuccessful = false;
		        				}
		    				}

		    				// The literal string "null" is treated as an absent location and is
		    				// not decrypted.
		    				if (gttSyncEntry.getLocation() != null && (!gttSyncEntry.getLocation().isEmpty()) && (!gttSyncEntry.getLocation().equals("null"))) {
				    			recentEntryDecryptTime = System.nanoTime();
				    			decryptedStringResult = decryptElement(wrongPwdDomainIdList, gttSyncEntry.getLocation(), gttSyncEntry.getId(), "Entry", domainInfo, domainPassword);
				    			sumEntryDecryptCount += 1;
				    			sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
				    			if (decryptedStringResult != null) {
		        					gttSyncEntry.setLocation(decryptedStringResult);
		        					gttSyncEntry.setEncrypted(false);
				    			} else {
				    				decryptSuccessful = false;
				    			}
		    				}
	        			}
        			} else {
        				Logger.debug("AsyncSynchronizationTask", "decryptDownload() - Entry Decrypt für Task mit ID " + gttSyncEntry.getId() + " (password = null)");
        				readOnlyElement = true;
            			if ((gttSyncEntry.getEncrypted() == null) || gttSyncEntry.getEncrypted()) {
	        				decryptSuccessful = false;
            			}
        			}

        			if (!decryptSuccessful || readOnlyElement) {
        				if (!decryptSuccessful) {
        					readOnlyElementList.add(gttSyncEntry);
        				}
        				if (!downloadDecryptResult.getDomainIds().contains(domainInfo.getId())) {
        					downloadDecryptResult.getDomainIds().add(domainInfo.getId());
        					downloadDecryptResult.getDomainNames().add(domainInfo.getName());
        				}
        			}
        		}
    			
    		}
    	}
    	
    	timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(43f);	    	    	

    	// Removal happens after all loops for the same reason as in encryptUpload.
    	for (Object obj : readOnlyElementList) {
    		if (transferSyncSummary.getProjects() != null) {
    			transferSyncSummary.getProjects().remove(obj);
    		}
    		if (transferSyncSummary.getTasks() != null) {
    			transferSyncSummary.getTasks().remove(obj);
    		}
    		if (transferSyncSummary.getEntries() != null) {
    			transferSyncSummary.getEntriesLocalCopy().remove(obj);
    		}
    	}
    	
    	// Nanoseconds divided by 1,000,000 give milliseconds. For example, 2,500,000 ns is logged
    	// as 2.5 ms.
    	Logger.info("AsyncSynchronizationTask", "decryptDownload(): - lookupDomainInfoTime = " + (sumLookupDomainInfoNano / 1000000d) + " ms");
    	Logger.info("AsyncSynchronizationTask", "decryptDownload(): - decryptTime = " + (sumEntryDecryptTime / 1000000d) + " ms  (decryptEntryCount = " + sumEntryDecryptCount + ")");

    	return downloadDecryptResult;
    }

    /**
     * Returns the plain text, or null on any failure. When decryption fails, the domain's pwdCheck
     * is decrypted and compared with the domain name. A match means the password is right and only
     * this element is bad. A mismatch adds the domain to wrongPwdDomainIdList, and after that
     * every call for the domain returns null at once.
     */
    private String decryptElement(List<String> wrongPwdDomainIdList, String encryptedStringToDecrypt, String elementId, String elementDescripton, DomainInfo domainInfo, String domainPassword) {
        String stringResult = null;
        if (wrongPwdDomainIdList.contains(domainInfo.getId())){
            Logger.warning("AsyncSynchronizationTask", "decryptElement(): " + elementDescripton + " mit ID " + elementId + " konnte nicht entschlüsselt werden - falsches Passwort!" );
        } else {
            try {
                stringResult = Encryptor.getInstance().decrypt(domainPassword, encryptedStringToDecrypt);
            } catch (Exception e) {
                try {
                    String pwdCheckResult = Encryptor.getInstance().decrypt(domainPassword, domainInfo.getPwdCheck());
                    if (!pwdCheckResult.equals(domainInfo.getName())) {
                    	Logger.warning("AsyncSynchronizationTask", "decryptElement(): " + elementDescripton + " mit ID " + elementId + " konnte nicht entschlüsselt werden - falsches Passwort!" );
                        wrongPwdDomainIdList.add(domainInfo.getId());
                    } else {
                        Logger.warning("AsyncSynchronizationTask", "decryptElement(): " + elementDescripton + " mit ID " + elementId + " konnte nicht entschlüsselt werden! (Passwort ist aber OK)");
                    }
                } catch (Exception ex) {
                    // If even the pwdCheck cannot be decrypted, the password is also treated as
                    // wrong. The first exception, e, is the one that gets logged.
                    Logger.warning("AsyncSynchronizationTask", "decryptElement(): " + elementDescripton + " mit ID " + elementId + " konnte nicht entschlüsselt werden - falsches Passwort!", e);
                    wrongPwdDomainIdList.add(domainInfo.getId());
                }
            }
        }
        return stringResult;
    }
    
    /**
     * Searches the domains sent in the request or response first, then the local DataMediator
     * cache. Returns null with a warning if neither has the id.
     */
    private DomainInfo lookupDomainInfoByDomainId(List<com.appspot.ggt_test_2.gttSync.model.Domain> domainList, String domainId) {
    	if (domainList != null) {
	    	for (com.appspot.ggt_test_2.gttSync.model.Domain domain : domainList) {
	    		if (domain.getId().equals(domainId)) {
	    			return new DomainInfo(domain.getId(), domain.getName(), domain.getPwdCheck());
	    		}
	    	}
    	}
    	
		Domain domain = DataMediator.INSTANCE.getMapDomainById().get(domainId);
		if (domain != null) {
			return new DomainInfo(domain.getDomainID(), domain.getName(), domain.getPwdCheck());
		}
    	
    	Logger.warning("AsyncSynchronizationTask", "lookupDomainInfoByDomainId() - Für die DomainID " + domainId + " wurde keine Domain gefunden!");
    	return null;
    }

    private DomainInfo lookupDomainInfoByProjectId(List<com.appspot.ggt_test_2.gttSync.model.Domain> domainList, List<Project> projectList, List<Task> taskList, String projectId) {
    	String domainId = null;
    	
    	if (projectList != null) {
	    	for (Project project : projectList) {
	    		if (project.getId().equals(projectId)) {
	    			domainId = project.getDomainId();
	    			break;
	    		}
	    	}
    	}
    	
    	if (domainId == null) {
    		// The local model Project is written out in full because the name Project already
    		// refers to the sync model import.
    		final ch.talnofen.tm.androidtimerecorder.model.Project project = DataMediator.INSTANCE.getMapProjectsById().get(projectId);
    		if (project != null) {
    			domainId = project.getDomain().getDomainID();
    		}
    	}

    	if (domainId != null) {
    		return lookupDomainInfoByDomainId(domainList, domainId);
    	}
    	
    	Logger.warning("AsyncSynchronizationTask", "lookupDomainInfoByProjectId() - Für die ProjectID = " + projectId + " wurde keine dazugehörige Domain gefunden!");
    	return null;
    }

    /**
     * Takes the project id from the transferred tasks first, then from the local task, and then
     * resolves the domain through lookupDomainInfoByProjectId.
     */
    private DomainInfo lookupDomainInfoByTaskId(List<com.appspot.ggt_test_2.gttSync.model.Domain> domainList, List<Project> projectList, List<Task> taskList, String taskId) {
    	String projectId = null;
    	
    	if (taskList != null) {
	    	for (Task task : taskList) {
	    		if (task.getId().equals(taskId)) {
	    			projectId = task.getProjectId();
	    			break;
	    		}
	    	}
    	}
    	
    	if (projectId == null) {
    		final ch.talnofen.tm.androidtimerecorder.model.Task task = DataMediator.INSTANCE.getTask(taskId);
    		if (task != null) {
    			projectId = task.getProject().getProjectID();
    		}
    	}

    	if (projectId != null) {
    		return lookupDomainInfoByProjectId(domainList, projectList, taskList, projectId);
    	}
    	
    	Logger.warning("AsyncSynchronizationTask", "lookupDomainInfoByTaskId() - Für die TaskID = " + taskId + " wurde keine dazugehörige Domain gefunden!");
    	return null;
    }

}
