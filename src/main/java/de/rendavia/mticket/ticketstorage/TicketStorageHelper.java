/*
 * Static operations that keep tickets, their meta entries and the personal top seller list in
 * step. Each call builds its own TicketDao, TicketRepository or PersonalTopSellerDao over the
 * shared DatabaseProvider instance and scopes the data to the current backend key from
 * BackendConfig. storeTickets saves downloaded tickets with their metas and reports each
 * successful template download. updateTicketCounts rebuilds the top seller table from all stored
 * metas. deleteTicketTemplates and removeTickets clear template data or delete tickets by purchase
 * id.
 */
package de.rendavia.mticket.ticketstorage;

import android.content.Context;

import de.rendavia.mticket.backend.BackendConfig;
import de.rendavia.mticket.common.ErrorSender;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.HashUtil;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dao.PersonalTopSellerDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.NameValue;
import de.rendavia.mticket.model.cart.CartItemInfo;
import de.rendavia.mticket.model.report.ErrorReport;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketOptions;
import de.rendavia.mticket.model.product.PersonalTopSeller;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TicketStorageHelper {
    private static final String TAG = "c";

    private TicketStorageHelper() {
    }

    /**
     * Map keys are purchase ids and are written into each ticket before insert; a null map does
     * nothing. Entries are stored one by one without a surrounding transaction, so a failure
     * leaves the earlier entries stored.
     */
    public static void storeTickets(Context context, Map<String, Ticket> map) {
        if (map == null) {
            return;
        }
        TicketDao ticketDao = new TicketDao(context, DatabaseProvider.getInstance(context));
        TicketRepository ticketRepository = new TicketRepository(context, DatabaseProvider.getInstance(context));
        String backendKey = BackendConfig.getInstance().getBackendKey();
        for (Map.Entry<String, Ticket> entry : map.entrySet()) {
            try {
                Ticket value = entry.getValue();
                value.setPurchaseId(entry.getKey());
                value.setBackendKey(backendKey);
                ticketDao.insert(value);
                BaseTicketMeta ticketMeta = value.getTicketMeta();
                TicketOptions ticketOptions = value.getTicketOptions();
                // Whether the ticket came with options decides both the meta's template flag and
                // whether a download confirmation report is sent.
                boolean z = ticketOptions != null;
                if (ticketMeta != null) {
                    ticketMeta.setBackendKey(backendKey);
                    ticketMeta.setTemplate(z);
                    ticketRepository.storeMeta(ticketMeta);
                }
                if (z) {
                    ErrorReport errorReport = new ErrorReport();
                    errorReport.setType("ticket_download_confirm");
                    errorReport.setMessage("Ticket " + ticketOptions.getTicketId() + " wurde erfolgreich heruntergeladen.");
                    errorReport.addParameter(new NameValue("ticket_id", ticketOptions.getTicketId()));
                    errorReport.send();
                    ErrorSender.sendReport(context, errorReport);
                }
            } catch (RuntimeException e) {
                // The stack trace is turned into text for a report tagged with the purchase id,
                // then the exception is rethrown, which stops the remaining entries.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                printWriter.flush();
                ErrorSender.sendReport(context, ErrorSender.createReport(entry.getKey(), e.getClass().getSimpleName() + " in TicketStorageHelper.storeTickets(). Message: " + e.getMessage() + " StackTrace: " + stringWriter.toString()));
                throw e;
            }
        }
    }

    /**
     * Empties the top seller table and rebuilds it from every stored meta, skipping metas without
     * parameters and void or discount ones. Metas whose parameters serialize to the same JSON
     * share one hash and therefore one entry.
     */
    public static void updateTicketCounts(Context context) {
        List<BaseTicketMeta> allMetas = new TicketRepository(context, DatabaseProvider.getInstance(context)).getAllMetas();
        PersonalTopSellerDao personalTopSellerDao = new PersonalTopSellerDao(context, DatabaseProvider.getInstance(context));
        personalTopSellerDao.clearTable();
        Iterator<BaseTicketMeta> it = allMetas.iterator();
        // Weight divisor: the n-th counted meta adds 1/(n+1), so the first adds 1/2, the second
        // 1/3, and so on; num only grows for metas that were counted.
        Integer num = 2;
        while (it.hasNext()) {
            BaseTicketMeta meta = it.next();
            CartItemInfo parameters = meta.getParameters();
            if (parameters != null && !parameters.isVoid() && !parameters.isDiscount()) {
                String hash = HashUtil.hash(GsonHolder.getGson().toJson(parameters));
                PersonalTopSeller personalTopSellerByHash = personalTopSellerDao.getPersonalTopSellerByHash(hash);
                BigDecimal bigDecimal = new BigDecimal("1");
                BigDecimal bigDecimal2 = new BigDecimal(num.intValue());
                PersonalTopSeller personalTopSeller = new PersonalTopSeller();
                personalTopSeller.setCustomerCode(meta.getCustomerCode());
                personalTopSeller.setBackendKey(BackendConfig.getInstance().getBackendKey());
                personalTopSeller.setTitle(meta.getTitle());
                personalTopSeller.setDescription(meta.getDescription());
                personalTopSeller.setArticleId(meta.getParameters().getArticleId());
                personalTopSeller.setParameters(parameters);
                personalTopSeller.setHash(hash);
                // An existing entry is replaced by deleting it and inserting a new one with the
                // summed amount.
                if (personalTopSellerByHash != null) {
                    // Rounding mode 0 rounds away from zero: a first entry of 0.5 hit again as the
                    // second counted meta becomes 0.5 + 0.3333333334 = 0.8333333334.
                    personalTopSeller.setAmount(personalTopSellerByHash.getAmount().add(bigDecimal.divide(bigDecimal2, 10, 0)));
                    personalTopSellerDao.delete(personalTopSellerByHash);
                } else {
                    // Mode 4 rounds half up, so a new entry at divisor 3 starts at 0.3333333333.
                    personalTopSeller.setAmount(bigDecimal.divide(bigDecimal2, 10, 4));
                }
                personalTopSellerDao.insert(personalTopSeller);
                // A change broadcast goes out after every single insert, not once at the end.
                PersonalTopSellerDao.sendChangeBroadcast(context);
                num = Integer.valueOf(num.intValue() + 1);
            }
        }
    }

    /**
     * Clears the template columns in the ticket table, sets each meta's template flag to false in
     * memory, then passes the list to deleteMetas. A null list does nothing. deleteTemplates
     * swallows its own errors and its count is ignored, so deleteMetas runs even if the clearing
     * was rolled back.
     */
    public static void deleteTicketTemplates(Context context, List<BaseTicketMeta> list) {
        if (list == null) {
            return;
        }
        new TicketDao(context, DatabaseProvider.getInstance(context)).deleteTemplates(list);
        for (BaseTicketMeta baseTicketMeta : list) {
            LogCat.v(TAG, "Deleting TicketTemplate of TicketId " + baseTicketMeta.getPurchaseId());
            baseTicketMeta.setTemplate(false);
        }
        new TicketRepository(context, DatabaseProvider.getInstance(context)).deleteMetas(list);
    }

    /**
     * Collects the purchase ids of the metas and deletes matching metas, then matching tickets,
     * both limited to the current backend key. A null list does nothing.
     */
    public static void removeTickets(Context context, List<BaseTicketMeta> list) {
        if (list == null) {
            return;
        }
        ArrayList arrayList = new ArrayList(list.size());
        for (BaseTicketMeta baseTicketMeta : list) {
            arrayList.add(baseTicketMeta.getPurchaseId());
        }
        String backendKey = BackendConfig.getInstance().getBackendKey();
        new TicketRepository(context, DatabaseProvider.getInstance(context)).deleteMetasByPurchaseIds(arrayList, backendKey);
        new TicketDao(context, DatabaseProvider.getInstance(context)).deleteByPurchaseIds(arrayList, backendKey);
    }
}
