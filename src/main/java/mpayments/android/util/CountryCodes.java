/*
 * Maps a mobile country code to a two-letter country code and a calling code. The table is parsed
 * once, from a packed string into a SparseArray, when the class is first used. An MCC missing from
 * the table gives null from both getters. Several MCCs can share a country: 310 and 311 both give
 * "us". One calling code can also belong to several countries: "1" serves both "ca" and "us".
 */
package mpayments.android.util;

import android.util.SparseArray;

/**
 * The mobile country code (MCC) table: for each MCC, the country's ISO 3166 code (lower case,
 * the form the localized resources are named by) and its international calling code.
 */
public final class CountryCodes {

    /**
     * "mcc:country:calling code" entries.
     */
    private static final String TABLE =
            "202:gr:30,204:nl:31,206:be:32,208:fr:33,212:mc:377,213:ad:376,214:es:34,216:hu:36,"
            + "218:ba:387,219:hr:385,220:rs:381,221:xk:383,222:it:39,225:va:39,226:ro:40,"
            + "228:ch:41,230:cz:420,231:sk:421,232:at:43,234:gb:44,235:gb:44,238:dk:45,"
            + "240:se:46,242:no:47,244:fi:358,246:lt:370,247:lv:371,248:ee:372,250:ru:7,"
            + "255:ua:380,257:by:375,259:md:373,260:pl:48,262:de:49,266:gi:350,268:pt:351,"
            + "270:lu:352,272:ie:353,274:is:354,276:al:355,278:mt:356,280:cy:357,282:ge:995,"
            + "283:am:374,284:bg:359,286:tr:90,288:fo:298,290:gl:299,292:sm:378,293:si:386,"
            + "294:mk:389,295:li:423,297:me:382,302:ca:1,308:pm:508,310:us:1,311:us:1,312:us:1,"
            + "313:us:1,314:us:1,316:us:1,330:pr:1,334:mx:52,338:jm:1,340:gp:590,342:bb:1,"
            + "344:ag:1,346:ky:1,348:vg:1,350:bm:1,352:gd:1,354:ms:1,356:kn:1,358:lc:1,"
            + "360:vc:1,362:cw:599,363:aw:297,364:bs:1,365:ai:1,366:dm:1,368:cu:53,370:do:1,"
            + "372:ht:509,374:tt:1,376:tc:1,400:az:994,401:kz:7,402:bt:975,404:in:91,405:in:91,"
            + "410:pk:92,412:af:93,413:lk:94,414:mm:95,415:lb:961,416:jo:962,417:sy:963,"
            + "418:iq:964,419:kw:965,420:sa:966,421:ye:967,422:om:968,424:ae:971,425:il:972,"
            + "426:bh:973,427:qa:974,428:mn:976,429:np:977,430:ae:971,431:ae:971,432:ir:98,"
            + "434:uz:998,436:tj:992,437:kg:996,438:tm:993,440:jp:81,441:jp:81,450:kr:82,"
            + "452:vn:84,454:hk:852,455:mo:853,456:kh:855,457:la:856,460:cn:86,461:cn:86,"
            + "466:tw:886,467:kp:850,470:bd:880,472:mv:960,502:my:60,505:au:61,510:id:62,"
            + "514:tl:670,515:ph:63,520:th:66,525:sg:65,528:bn:673,530:nz:64,537:pg:675,"
            + "539:to:676,540:sb:677,541:vu:678,542:fj:679,544:as:1,545:ki:686,546:nc:687,"
            + "547:pf:689,548:ck:682,549:ws:685,550:fm:691,551:mh:692,552:pw:680,602:eg:20,"
            + "603:dz:213,604:ma:212,605:tn:216,606:ly:218,607:gm:220,608:sn:221,609:mr:222,"
            + "610:ml:223,611:gn:224,612:ci:225,613:bf:226,614:ne:227,615:tg:228,616:bj:229,"
            + "617:mu:230,618:lr:231,619:sl:232,620:gh:233,621:ng:234,622:td:235,623:cf:236,"
            + "624:cm:237,625:cv:238,626:st:239,627:gq:240,628:ga:241,629:cg:242,630:cd:243,"
            + "631:ao:244,632:gw:245,633:sc:248,634:sd:249,635:rw:250,636:et:251,637:so:252,"
            + "638:dj:253,639:ke:254,640:tz:255,641:ug:256,642:bi:257,643:mz:258,645:zm:260,"
            + "646:mg:261,647:re:262,648:zw:263,649:na:264,650:mw:265,651:ls:266,652:bw:267,"
            + "653:sz:268,654:km:269,655:za:27,657:er:291,659:ss:211,702:bz:501,704:gt:502,"
            + "706:sv:503,708:hn:504,710:ni:505,712:cr:506,714:pa:507,716:pe:51,722:ar:54,"
            + "724:br:55,730:cl:56,732:co:57,734:ve:58,736:bo:591,738:gy:592,740:ec:593,"
            + "742:gf:594,744:py:595,746:sr:597,748:uy:598,750:fk:500";

    /**
     * Keyed by the MCC as an int, so a code is looked up as 262 and not as "262". Each value is a
     * two-element array, country first and calling code second.
     */
    private static final SparseArray<String[]> ENTRIES = new SparseArray<String[]>();

    static {
        // Split first on ',' and then on ':'. For example, "208:fr:33" becomes the key 208 with
        // the value {"fr", "33"}.
        for (String entry : TABLE.split(",")) {
            String[] parts = entry.split(":");
            // A non-numeric MCC or an entry with fewer than three parts throws here, and the class
            // then fails to initialise, so every edit to TABLE must keep the three-part form. A
            // repeated MCC replaces the earlier entry without any error.
            ENTRIES.put(Integer.parseInt(parts[0]), new String[] { parts[1], parts[2] });
        }
    }

    private CountryCodes() {
    }

    /**
     * The country of the MCC, e.g. "de" for 262, or null when the MCC is unknown.
     */
    public static String getLocale(int mcc) {
        // SparseArray.get gives null for a key that is absent, which becomes the null result. For
        // example, 999 is not in the table.
        String[] entry = ENTRIES.get(mcc);
        return entry == null ? null : entry[0];
    }

    /**
     * The calling code of the MCC's country without "+" or "00", e.g. "49" for 262, or null when
     * the MCC is unknown.
     */
    public static String getCallingCode(int mcc) {
        // For example, 234 and 235 both give "44".
        String[] entry = ENTRIES.get(mcc);
        return entry == null ? null : entry[1];
    }
}
