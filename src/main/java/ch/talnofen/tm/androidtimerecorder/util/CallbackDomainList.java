/*
 * Callback contract for passing one, several or an added domain selection, and for requesting a
 * sync.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.model.Domain;

import java.util.List;

public interface CallbackDomainList {

    void setDomainSelected(Domain domain);

    void setDomainsSelected(List<Domain> domains);

    void addDomainSelected(Domain domain);

    void performSync();
}
