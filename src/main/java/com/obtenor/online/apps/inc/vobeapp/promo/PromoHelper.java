/*
 * Turns the Promo definitions into template suggestions and recognizes existing promo polls.
 * Keyword search picks the promos to offer while a title is typed. Their template ids and titles
 * become Template objects keyed by id. A chosen promo is turned into a poll by queuing a
 * NewPollTask. Title matching, optionally checked against the background image, maps an existing
 * poll back to its promo. Every lookup walks whatever Promo.getAllPromos returns, in that order.
 */
package com.obtenor.online.apps.inc.vobeapp.promo;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.fragment.polloptions.Template;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.NewPollTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromoHelper {

    /**
     * A promo is added when its keyword occurs anywhere in the title. The result keeps
     * getAllPromos order and is empty when nothing matches. The title must not be null, because
     * Pattern.matcher rejects null.
     */
    public static List<Promo> getMatchedPromosByKeyword(String title) {
        List<Promo> result = new ArrayList<Promo>();
        for (Promo promo : Promo.getAllPromos()) {
            Pattern pattern = promo.getKeywordPattern();
            if (pattern != null) {
                Matcher m = pattern.matcher(title);
                if (m.find()) {
                    result.add(promo);
                }
            }
        }
        return result;
    }

    /**
     * The whole title must match, not just a part of it, and the first matching promo wins.
     * Returns null when none matches.
     */
    public static Promo getMatchedPromoByTitle(String title) {
        for (Promo promo : Promo.getAllPromos()) {
            Pattern pattern = promo.getPollTitlePattern();
            if (pattern != null) {
                Matcher m = pattern.matcher(title);
                if (m.matches()) {
                    return promo;
                }
            }
        }
        return null;
    }

    /**
     * Both checks must pass: the poll's full title matches the promo's title pattern, and its
     * bgimage equals the promo's. A null title returns null at once. A null bgimage never equals a
     * promo's key, so it also yields null.
     */
    public static Promo getMatchedPromoByTitleAndBgimage(PollRecord poll) {
        String title = poll.getTitle();

        if (title != null) {
            String bgimage = poll.getBgimage();
            for (Promo promo : Promo.getAllPromos()) {
                Pattern pattern = promo.getPollTitlePattern();
                if (pattern != null) {
                    Matcher m = pattern.matcher(title);
                    if (m.matches() && promo.getBgimage().equals(bgimage)) {
                        return promo;
                    }
                }
            }
        }
        return null;
    }

    public static List<String> getTemplateIdList(List<Promo> promoList) {
        ArrayList<String> list = new ArrayList<String>();
        for (Promo promo : promoList) {
            list.add(getTemplateId(promo));
        }
        return list;
    }

    /**
     * The id is the constant name in lower case, e.g. KISS_CUP_TICKETS becomes "kiss_cup_tickets".
     * getTemplateMap keys its map with the same id, so the two stay consistent.
     */
    public static String getTemplateId(Promo promo) {
        return promo.name().toLowerCase();
    }

    /**
     * Keys come from getTemplateId, so a promo listed twice ends up as a single entry.
     */
    public static Map<String, Template> getTemplateMap(Context context, List<Promo> promoList) {
        Map<String, Template> templates = new HashMap<String, Template>();
        for (Promo promo : promoList) {
            Template template = new Template();
            template.templateId = getTemplateId(promo);
            template.title = promo.getPollTitle();
            templates.put(template.templateId, template);
        }
        return templates;
    }

    /**
     * Creation is handed to the shared task queue rather than done in this call.
     */
    public static void createPromoPoll(Context context, Promo promo) {
        NewPollTask newPollTask = new NewPollTask(context, promo);
        TaskQueueManager.getInstance().addToQueue(newPollTask);
    }
}
