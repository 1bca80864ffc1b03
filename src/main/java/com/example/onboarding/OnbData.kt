package com.example.onboarding

/* ─── Data ─── */

object OnbData {
    const val H_ALWAYS = "24/7"
    const val H_WEEKDAYS = "Mon–Fri 8:00 AM–6:00 PM · Sat–Sun Closed"
    const val H_WEEKENDS = "Mon–Fri 8:00 AM–6:00 PM · Sat–Sun 9:00 AM–5:00 PM"

    /** Industries offered in onboarding, in display order. */
    val INDUSTRIES = listOf(
        "Plumbing", "HVAC", "Electrical", "Roofing", "Landscaping", "Cleaning",
        "Salon / Spa", "Auto repair", "Real estate", "Property management",
        "Dental / Clinic", "Restaurant", "Trucking / Logistics", "Barber",
        "Physio / Chiro / Massage", "Accounting / Tax", "Law / Immigration",
        "Insurance / Mortgage", "Daycare", "Driving school", "Pet grooming / Vet",
        "Moving", "Tire / Truck repair", "Other",
    )

    /** French label for each English industry. */
    val IND_FR = mapOf(
        "Plumbing" to "Plomberie",
        "HVAC" to "CVC (chauffage, climatisation)",
        "Electrical" to "Électricité",
        "Roofing" to "Toiture",
        "Landscaping" to "Aménagement paysager",
        "Cleaning" to "Entretien ménager",
        "Salon / Spa" to "Salon / Spa",
        "Auto repair" to "Réparation automobile",
        "Real estate" to "Immobilier",
        "Property management" to "Gestion immobilière",
        "Dental / Clinic" to "Dentaire / Clinique",
        "Restaurant" to "Restaurant",
        "Trucking / Logistics" to "Camionnage / Logistique",
        "Barber" to "Barbier",
        "Physio / Chiro / Massage" to "Physio / Chiro / Massothérapie",
        "Accounting / Tax" to "Comptabilité / Impôts",
        "Law / Immigration" to "Droit / Immigration",
        "Insurance / Mortgage" to "Assurance / Hypothèque",
        "Daycare" to "Garderie",
        "Driving school" to "École de conduite",
        "Pet grooming / Vet" to "Toilettage / Vétérinaire",
        "Moving" to "Déménagement",
        "Tire / Truck repair" to "Pneus / Réparation de camions",
        "Other" to "Autre",
    )

    /**
     * Anything without a French label, including free text, is returned unchanged.
     */
    fun industryLabel(v: String, lang: Lang) =
        if (lang == Lang.FR) IND_FR[v] ?: v else v

    /**
     * Best-effort: turn a free-form business type ("Local Services",
     * "Contractor"…) into one of our industry names. Returns "" when it can't.
     */
    fun mapType(raw: String): String {
        // Input is lowercased once, and every keyword below is written in lowercase to match.
        val t = raw.trim().lowercase()
        // Blank input returns "" before matching, since an empty string is contained in every
        // name.
        if (t.isEmpty()) return ""
        // Containment is checked both ways. An input inside a name ("hvac") matches, and so does a
        // name standing as whole words in the input ("emergency plumbing co" → "Plumbing", but
        // not "Other" in "brothers"). A short input matches the first name that contains it.
        INDUSTRIES.firstOrNull { it.lowercase().contains(t) || Regex("\\b${Regex.escape(it.lowercase())}\\b").containsMatchIn(t) }?.let { return it }
        fun has(vararg s: String) = s.any { t.contains(it) }
        // The first matching branch wins, so order decides overlaps. For example, "diesel truck
        // repair" gives "Tire / Truck repair" here, before the trucking branch below can see
        // "truck".
        return when {
            has("barber") -> "Barber"
            has("physio", "chiro", "massage", "rehab", "osteo") -> "Physio / Chiro / Massage"
            has("account", "bookkeep", "tax") -> "Accounting / Tax"
            // "law" not followed by "n", so lawn care reaches Landscaping below.
            Regex("law(?!n)|legal|immigration|notary|paralegal").containsMatchIn(t) -> "Law / Immigration"
            has("insurance", "mortgage") -> "Insurance / Mortgage"
            has("daycare", "day care", "child care", "preschool", "montessori") -> "Daycare"
            has("driving school", "driving instructor") -> "Driving school"
            Regex("\\bpet|groom|veterinar|animal").containsMatchIn(t) -> "Pet grooming / Vet"
            has("mover", "moving") -> "Moving"
            has("tire", "diesel", "truck repair", "trailer repair") -> "Tire / Truck repair"
            has("plumb") -> "Plumbing"
            has("roof") -> "Roofing"
            has("electric") -> "Electrical"
            has("landscap", "lawn") -> "Landscaping"
            has("clean") -> "Cleaning"
            has("salon", "spa", "beauty") -> "Salon / Spa"
            has("auto", "car repair", "mechanic") -> "Auto repair"
            // ".?" allows one optional character, so "property management", "property-management"
            // and "propertymanagement" all match.
            Regex("property.?manag|landlord|apartment rental").containsMatchIn(t) -> "Property management"
            has("real estate") -> "Real estate"
            Regex("\\bdent|clinic|doctor|medical").containsMatchIn(t) -> "Dental / Clinic"
            has("restaurant", "cafe", "food") -> "Restaurant"
            has("heat", "cool", "hvac", "air condition") -> "HVAC"
            has("truck", "freight", "logistic", "transport", "haul", "carrier", "dispatch") -> "Trucking / Logistics"
            else -> ""
        }
    }

    /** A shortlist of common industries. */
    val COMMON_INDUSTRIES = listOf("Plumbing", "HVAC", "Cleaning", "Dental / Clinic", "Salon / Spa", "Auto repair")

    /**
     * Map an English industry name, a French label, or loose words
     * ("plomberie"/"plumbing") to one of [INDUSTRIES]. Returns "" when it can't.
     */
    fun typeFromWords(words: String): String {
        val s = words.trim().lowercase()
        if (s.isEmpty()) return ""
        // An exact match on an English OR French label is certain.
        INDUSTRIES.firstOrNull { it.lowercase() == s || (IND_FR[it]?.lowercase() == s) }?.let { return it }
        // Loose match against the French label, only for longer strings.
        if (s.length >= 4) {
            // Loose French match in both directions. For example, "plomberie résidentielle"
            // contains "plomberie" → "Plumbing". The length guard keeps 1–3 letter inputs from
            // matching almost any label.
            INDUSTRIES.firstOrNull { ind ->
                val l = (IND_FR[ind] ?: "").lowercase()
                l.isNotEmpty() && (l.contains(s) || s.contains(l))
            }?.let { return it }
        }
        // Otherwise fall back to the keyword mapper.
        return mapType(s)
    }

    /**
     * The answer lists are parallel: answersEn[i] and answersFr[i] are the same answer.
     */
    data class CdcpQ(val key: String, val en: String, val fr: String, val answersEn: List<String>, val answersFr: List<String>)

    /** Dentists only — questions about the Canadian Dental Care Plan. */
    val CDCP = listOf(
        CdcpQ("cdcp", "Do you accept the Canadian Dental Care Plan (CDCP)?",
            "Acceptez-vous le Régime canadien de soins dentaires (RCSD)?",
            listOf("Yes", "No"), listOf("Oui", "Non")),
        CdcpQ("cdcp_new", "Are you taking new CDCP patients?",
            "Acceptez-vous de nouveaux patients du RCSD?",
            listOf("Yes", "No"), listOf("Oui", "Non")),
        CdcpQ("direct_billing", "Do you bill my insurance directly?",
            "Faites-vous la facturation directe à mon assurance?",
            listOf("Yes", "No"), listOf("Oui", "Non")),
        CdcpQ("cdcp_extra", "Do you charge CDCP patients more than the CDCP fee grid?",
            "Facturez-vous aux patients du RCSD plus que la grille de tarifs du RCSD?",
            listOf("Yes", "No", "Sometimes"), listOf("Oui", "Non", "Parfois")),
    )

    /** Industry-specific follow-up questions; the first segment whose test matches is used. */
    data class Follow(val key: String, val ask: String, val opts: List<String>, val pre: String = "", val none: String = "")
    /**
     * Within one segment keys can repeat (physio has two "extra" questions), so a key alone
     * doesn't identify a question.
     */
    data class Segment(val id: String, val test: (String) -> Boolean, val qs: List<Follow>)
    /**
     * Order matters because followFor takes the first segment whose test matches. For example,
     * "Dental / Clinic" stops at dental before any later pattern is tried. "general" always
     * matches, so it must stay last.
     */
    val FOLLOW = listOf(
        Segment("dental", { isDental(it) }, listOf(
            Follow("extra", "Are you taking new patients?",
                listOf("Yes — new patients welcome", "Yes, but there is a wait", "Not right now"), pre = "New patients: "),
            Follow("emergencies", "Someone rings in pain, with swelling or a broken tooth. What should I do?",
                listOf("Fit them in the same day when we can", "Book the next opening and flag it urgent", "After hours, give them the emergency clinic")),
            Follow("fee", "What should I say about a first visit or a cleaning?",
                listOf("Exam and X-rays on the first visit — call for pricing", "Most insurance covers it and we bill directly")),
        )),
        Segment("physio", rx("physio|chiro|massage|\\brmt\\b|osteo|rehab"), listOf(
            Follow("extra", "Do callers need a doctor's referral?",
                listOf("No referral needed", "Some insurance plans need one"), pre = "Referral: "),
            Follow("extra", "Do you bill insurance directly?",
                listOf("Yes, most extended health plans", "No — we give receipts for insurance"), pre = "Insurance: "),
            Follow("fee", "What does a first assessment cost?", listOf("Call for pricing")),
        )),
        Segment("professional", rx("law(?!n)|legal|immigration|notary|paralegal|account|tax|bookkeep|insurance|mortgage|consult"), listOf(
            Follow("fee", "Do you charge for a first consultation?", listOf("The first consultation is free", "We quote after a short call")),
            Follow("people", "Do callers ask for a particular person or department?",
                listOf("No — anyone can help"), none = "No — anyone can help"),
            Follow("emergencies", "Is anything urgent — a deadline, a court date, a letter from the government?",
                listOf("Flag any deadline as urgent", "Nothing is urgent by phone")),
        )),
        Segment("property", rx("real estate|realtor|property|rental|landlord|letting"), listOf(
            Follow("extra", "Who calls you most?",
                listOf("Buyers and sellers", "Tenants and landlords", "A mix of both"), pre = "Most callers: "),
            Follow("emergencies", "A tenant rings about no heat, a flood or a lockout. What should I do?",
                listOf("Flag it urgent and text you straight away", "We don't handle maintenance")),
        )),
        Segment("personal", rx("salon|spa\\b|barber|hair|nail|beaut|lash|brow|groom|\\bpet\\b|\\bvet\\b|tattoo"), listOf(
            Follow("extra", "Do you take walk-ins?",
                listOf("Walk-ins welcome", "Booking only", "Walk-ins when we are free"), pre = "Walk-ins: "),
            Follow("extra", "What is your cancellation rule?",
                listOf("24 hours' notice please", "No cancellation fee"), pre = "Cancellations: "),
            Follow("fee", "What should I say about prices?", listOf("It depends on the service — we confirm in person")),
        )),
        Segment("hospitality", rx("restaurant|cafe|café|bistro|\\bbar\\b|\\bpub\\b|cater|bakery|food|dining"), listOf(
            Follow("extra", "Do you take reservations?",
                listOf("Yes, any size", "For groups only", "No, walk-in only"), pre = "Reservations: "),
            Follow("extra", "Takeout or delivery?",
                listOf("Takeout and delivery", "Takeout only", "Neither"), pre = "Takeout and delivery: "),
        )),
        Segment("care", rx("daycare|childcare|nursery|preschool|driving school|tutor|school|academy"), listOf(
            Follow("extra", "Do you have spaces right now?",
                listOf("Yes, a few", "Waitlist only", "Full for now"), pre = "Spaces: "),
            Follow("fee", "What should I say about fees?", listOf("We explain fees on a tour or a call")),
        )),
        Segment("trades", rx("plumb|hvac|heat|furnac|air ?condition|electric|roof|landscap|lawn|clean|janitor|mov(ing|ers)|tire|auto|mechanic|garage|body ?shop|contract|renovat|paint|window|door|fenc|deck|pest|pool|duct|drain|septic|snow|glass|floor|handyman|weld|concrete|mason|gutter"), listOf(
            Follow("emergencies", "Do you take urgent jobs — a leak, no heat, something unsafe?",
                listOf("Yes, 24/7", "Yes, during business hours", "No urgent jobs")),
            Follow("fee", "How do you price a job?", listOf("Free quotes", "It depends on the job — we call back with a price")),
        )),
        Segment("general", { true }, listOf(
            Follow("fee", "What should I say about prices?", listOf("Free quotes", "It depends — we call back with a price")),
            Follow("emergencies", "Do you take urgent requests?", listOf("Yes, any time", "Yes, during business hours", "No")),
        )),
    )

    /**
     * Unanchored and case-insensitive, so a pattern matches anywhere in the industry text.
     */
    private fun rx(p: String) = { t: String -> Regex(p, RegexOption.IGNORE_CASE).containsMatchIn(t) }

    /**
     * first() throws NoSuchElementException if no segment matches. Only the catch-all "general"
     * segment prevents that.
     */
    fun followFor(industry: String): Segment = FOLLOW.first { it.test(industry) }

    /**
     * Any word starting with "dent" counts ("dental", "dentist"), in any case; "residential" and
     * "student" do not.
     */
    fun isDental(industry: String) = Regex("\\bdent", RegexOption.IGNORE_CASE).containsMatchIn(industry)

    /** "Never" chips, tailored to the industry. Each pair is (stored key, label). */
    fun neverOptions(industry: String): List<Pair<String, String>> {
        // Medical is tested before legal, so only one advice chip is ever added.
        val advice = if (isDental(industry) || Regex("physio|chiro|massage|clinic|medical", RegexOption.IGNORE_CASE).containsMatchIn(industry))
            "Never give medical advice" to "Medical advice"
        else if (Regex("law(?!n)|legal|immigration|notary|paralegal", RegexOption.IGNORE_CASE).containsMatchIn(industry))
            "Never give legal advice" to "Legal advice" else null
        // With no advice chip the list has two entries; otherwise the advice chip comes first,
        // giving three.
        return listOfNotNull(advice, "Never quote a price that is not written in my details" to "Prices not written down",
            "Never promise an arrival time or a date" to "Arrival times")
    }

    data class LangOpt(val row: String, val label: String)

    /** Extra languages: (row name, label in that language). */
    val LANGUAGES = listOf(
        LangOpt("French", "Français"), LangOpt("Spanish", "Español"),
        LangOpt("Hindi", "हिन्दी"), LangOpt("Punjabi", "ਪੰਜਾਬੀ"),
    )

    /* ─── Phone / area code ─── */

    /** NANP area code → IANA timezone for Canadian area codes. */
    private val TZ_BY_AREA: Map<String, String> = buildMap {
        listOf("709", "879").forEach { put(it, "America/St_Johns") }
        listOf("902", "782", "506", "428").forEach { put(it, "America/Halifax") }
        listOf("416", "647", "437", "905", "289", "365", "742", "519", "226", "548",
            "382", "613", "343", "753", "705", "249", "683", "514", "438", "450", "579",
            "354", "418", "581", "367", "819", "873", "468", "263").forEach { put(it, "America/Toronto") }
        /**
         * Kept apart from the Ontario list above. Since put overwrites, a code listed twice takes
         * the later zone.
         */
        put("807", "America/Winnipeg")
        listOf("204", "431", "584").forEach { put(it, "America/Winnipeg") }
        listOf("306", "639", "474").forEach { put(it, "America/Regina") } // Sask: no DST
        listOf("403", "587", "780", "825", "368", "867").forEach { put(it, "America/Edmonton") }
        listOf("604", "778", "236", "250", "672").forEach { put(it, "America/Vancouver") }
    }

    /** Normalize to a 10-digit NANP number, or "" if it can't make one that dials. */
    fun nanp10(raw: String): String {
        var d = raw.filter(Char::isDigit)
        // A leading country code 1 is stripped. For example, "+1 (416) 555-0199" gives
        // "4165550199".
        if (d.length == 11 && d.startsWith("1")) d = d.substring(1)
        if (d.length != 10) return ""
        // Digits 0 and 3 are the first digits of the area code and the exchange. Neither may be 0
        // or 1.
        if (d[0] == '0' || d[0] == '1') return ""   // N(N)X: area + exchange can't start 0/1
        if (d[3] == '0' || d[3] == '1') return ""
        return d
    }
    /**
     * Gives "" for an unusable number, so timezoneFor falls back.
     */
    fun areaCode(raw: String): String = nanp10(raw).take(3)
    /**
     * Example: "416 555 0199" gives "+14165550199".
     */
    fun e164(raw: String): String = nanp10(raw).let { if (it.isEmpty()) "" else "+1$it" }
    fun prettyPhone(raw: String): String = nanp10(raw).let {
        // An unusable number is shown as typed, trimmed, rather than blanked.
        if (it.isEmpty()) raw.trim() else "(${it.substring(0, 3)}) ${it.substring(3, 6)}-${it.substring(6)}"
    }

    /** Timezone for a number's area code, or [fallback] when it isn't known. */
    fun timezoneFor(phone: String, fallback: String): String =
        TZ_BY_AREA[areaCode(phone)] ?: fallback

    fun emailLooksValid(e: String): Boolean =
        Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$").matches(e.trim())

    /** "" if it can't be a website domain, else a usable https URL. */
    fun normalizeSite(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty() || s.contains(' ') || !s.contains('.')) return ""
        return if (s.startsWith("http://", true) || s.startsWith("https://", true)) s else "https://$s"
    }

    /* ─── Knowledge editing: only the FAQ block after [FAQ_MARK] is edited;
       the text before it is kept as it is. ─── */

    data class Faq(val q: String, val a: String)

    /** The marker line that starts the app's FAQ block. */
    const val FAQ_MARK = "=== FAQ (from the app) ==="

    /** Split a knowledge doc into (text before the FAQ block, Q/A pairs from it).
        The base is trimmed at the end, so re-joining round-trips cleanly. */
    fun splitKnowledge(raw: String): Pair<String, List<Faq>> {
        val marker = raw.indexOf(FAQ_MARK)
        // With no marker the whole text is the base and is returned untrimmed, unlike the trimmed
        // base below.
        if (marker < 0) return raw to emptyList()
        val base = raw.substring(0, marker).trimEnd()
        val faqs = mutableListOf<Faq>()
        var q: String? = null
        var a = ""
        fun flush() { q?.let { faqs += Faq(it, a) } }
        // Only text after the first marker is parsed. Lines before the first Q: are ignored.
        for (line in raw.substring(marker + FAQ_MARK.length).split("\n")) {
            // Drops a trailing carriage return so CRLF text parses the same as LF text.
            val l = line.trimEnd('\r')
            val qm = Regex("^\\s*Q:\\s*(.*)$").find(l)
            val am = Regex("^\\s*A:\\s*(.*)$").find(l)
            when {
                // A new Q: closes the previous pair, which keeps the answer built so far.
                qm != null -> { flush(); q = qm.groupValues[1].trim(); a = "" }
                am != null && q != null -> a = (if (a.isEmpty()) "" else "$a ") + am.groupValues[1].trim()
                // Other non-blank lines continue the answer and are joined with single spaces, so
                // a multi-line answer comes back as one line. Example: "A: Yes" then "out back"
                // gives "Yes out back".
                q != null && l.isNotBlank() -> a = (if (a.isEmpty()) "" else "$a ") + l.trim()
            }
        }
        flush()
        // A "Q:" line with no text yields a blank question, which is dropped here.
        return base to faqs.filter { it.q.isNotBlank() }
    }

    fun joinKnowledge(base: String, faqs: List<Faq>): String {
        val cleanFaqs = faqs.filter { it.q.isNotBlank() }
        val b = base.trimEnd()
        // With no usable pairs the marker is left out too, so the output is the base alone.
        if (cleanFaqs.isEmpty()) return b
        val block = cleanFaqs.joinToString("\n\n") { "Q: ${it.q.trim()}\nA: ${it.a.trim()}" }
        // A blank line separates the base from the marker. An empty base gives text that starts
        // with the marker.
        return (if (b.isEmpty()) "" else "$b\n\n") + "$FAQ_MARK\n$block"
    }

    /** Add a Q→A to (or overwrite a same-questioned one in) the FAQ block,
        keeping the base and other pairs as they are (question compare ignores
        case and whitespace). */
    fun withFaq(knowledge: String, q: String, a: String): String {
        val (base, faqs) = splitKnowledge(knowledge)
        fun norm(s: String) = s.replace(Regex("\\s+"), " ").trim().lowercase()
        val list = faqs.toMutableList()
        // Matching ignores case and runs of whitespace, so "Do you  park?" replaces "do you
        // park?".
        val i = list.indexOfFirst { norm(it.q) == norm(q) }
        // A match keeps its position but takes the new question's wording. A new question goes to
        // the end. A blank q is later dropped by joinKnowledge.
        if (i >= 0) list[i] = Faq(q, a) else list += Faq(q, a)
        return joinKnowledge(base, list)
    }

    /* ─── Call forwarding ─── */

    enum class FwdMode { MISSED, ALL }
    enum class FwdKind { CODES, MENU, NONE, VOIP }

    /**
     * Carrier catalogue. Codes are keypad-dialable strings where the carrier
     * supports them; other kinds have no codes. `<N>` = the number to forward to.
     */
    data class Carrier(
        val id: String,
        val name: String,
        val region: String,
        val kind: FwdKind = FwdKind.CODES,
        /** Keypad code for "forward when I can't answer (missed/unanswered)". */
        val missed: String = "",
        val missedOff: String = "",
        /** Keypad code for "forward all calls". */
        val all: String = "",
        val allOff: String = "",
        /** Optional status-check code. */
        val check: String = "",
        val vm: Boolean = false,
    )

    val CARRIERS = listOf(
        // ── Canada ──
        Carrier("bell", "Bell Mobility", "Canada", FwdKind.MENU),
        Carrier("rogers", "Rogers / Fido / Chatr", "Canada", missed = "*61*<N>#", missedOff = "##61#", all = "*21*<N>#", allOff = "##21#", check = "*#21#", vm = true),
        Carrier("telus", "Telus / Koodo / Public Mobile", "Canada", missed = "*61*<N>#", missedOff = "#61#", all = "*21*<N>#", allOff = "#21#"),
        Carrier("freedom", "Freedom Mobile", "Canada", missed = "*61*<N>#", missedOff = "#61#", all = "*21*<N>#", allOff = "#21#"),
        Carrier("videotron", "Vidéotron mobile", "Canada", FwdKind.MENU),
        Carrier("fizz", "Fizz", "Canada", missed = "**61*<N>#", missedOff = "#61#", all = "**21*<N>#", allOff = "#21#", vm = true),
        Carrier("sasktel", "SaskTel mobile", "Canada", missed = "*61*<N>**20#", missedOff = "##61#", all = "*21*<N>#", allOff = "##21#"),
        Carrier("virgin", "Virgin Plus", "Canada", FwdKind.MENU),
        Carrier("lucky", "Lucky Mobile", "Canada", FwdKind.NONE),
        // ── United States ──
        Carrier("verizon", "Verizon", "United States", missed = "*71<N>", missedOff = "*73", all = "*72<N>", allOff = "*73"),
        Carrier("att", "AT&T / Cricket", "United States", missed = "*61*<N>#", missedOff = "##61#", all = "*21*<N>#", allOff = "##21#"),
        Carrier("tmobile", "T-Mobile / Metro / Mint", "United States", missed = "**61*<N>#", missedOff = "##61#", all = "**21*<N>#", allOff = "##21#"),
        // ── Landlines / office ──
        Carrier("bellhome", "Bell home phone", "Landline", all = "*72<N>", allOff = "*73"),
        Carrier("rogershome", "Rogers home phone", "Landline", missed = "*92<N>", missedOff = "*93", all = "*72<N>", allOff = "*73"),
        Carrier("landline", "Other home or office landline", "Landline", all = "*72<N>", allOff = "*73"),
        Carrier("voip", "RingCentral / Vonage / Ooma / other", "Office phone system", FwdKind.VOIP),
        Carrier("gsm", "Not sure / not listed", "Worldwide", missed = "*61*<N>#", missedOff = "##61#", all = "*21*<N>#", allOff = "##21#", check = "*#21#"),
    )

    /**
     * Returns null for an unknown id.
     */
    fun carrier(id: String): Carrier? = CARRIERS.firstOrNull { it.id == id }

    fun fwdCodeFor(c: Carrier, mode: FwdMode, number: String): String {
        // Only CODES carriers have keypad codes. MENU, NONE and VOIP always get "".
        if (c.kind != FwdKind.CODES) return ""
        // Use the missed-call code unless ALL is asked for or the carrier has none.
        val tpl = if (mode == FwdMode.ALL || c.missed.isEmpty()) c.all else c.missed
        val n = nanp10(number)
        // Example: Rogers, MISSED, "416-555-0199" gives "*61*4165550199#". An unusable number
        // gives "" rather than a code with a bad number.
        return if (tpl.isEmpty() || n.isEmpty()) "" else tpl.replace("<N>", n)
    }
    fun fwdTemplate(c: Carrier, mode: FwdMode): String {
        if (c.kind != FwdKind.CODES) return ""
        // The same selection rule as fwdCodeFor, minus the number. The two must stay in step.
        return if (mode == FwdMode.ALL || c.missed.isEmpty()) c.all else c.missed
    }
    fun fwdOffCode(c: Carrier, mode: FwdMode): String {
        if (c.kind != FwdKind.CODES) return ""
        // Mirrors the selection in fwdCodeFor, so the off code matches the code that was dialled.
        return if (mode == FwdMode.ALL || c.missed.isEmpty()) c.allOff else c.missedOff
    }
    /** The off-code for the *other* forwarding condition, so it can be cleared too. */
    fun fwdOtherOffCode(c: Carrier, mode: FwdMode): String {
        if (c.kind != FwdKind.CODES) return ""
        // For a carrier without a missed code in MISSED mode, this gives allOff, the same code
        // fwdOffCode returns. A carrier without a missed code gives "" in ALL mode.
        return if (mode == FwdMode.ALL) c.missedOff else c.allOff
    }
}
