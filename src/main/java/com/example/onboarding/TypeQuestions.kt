/*
 * Decides which onboarding questions to ask an owner for a given business type and tracks which
 * ones are answered. Answers live in a plain list of OnbData.Faq entries, matched to questions by
 * normalised question text rather than by id. listFor picks the question list. stateOf reads
 * answers out of the FAQs, missingRequired and needsArea build on those results, and apply writes
 * one answer back as a new list. packFor matches the industry text against regexes to choose a
 * call pack, and starterScript combines that pack with the saved answers and free-text details
 * into the agent's prompt. All tables are read-only vals, and the functions return new values
 * instead of changing their input; display also reads AppConfigHolder.current.
 */
package com.example.onboarding

/**
 * TypeQuestions — the questions to ask an owner, by type of business.
 *
 * Also holds the call packs the starter script is built from, and the French
 * text for questions and answer options. A question's text can be overridden
 * through the app config under "tq:<question>".
 */
object TypeQuestions {

    /**
     * One onboarding question. id is the key in stateOf's result and the value apply and needsArea
     * look up, while q is the text matched against saved FAQ questions, so changing q's wording
     * stops earlier saved answers from being found. Ids are unique within each list in TABLE and
     * in GENERAL, but the same id (for example "urgent") is reused across types with different
     * text. An empty opts with a non-empty typed (AREA) means the question takes a typed answer
     * only; some questions have both options and a typed prompt.
     */
    data class Q(
        val id: String,
        val q: String,
        /** Answer options the owner can pick from. */
        val opts: List<String>,
        /** Listed by missingRequired until it has an answer. */
        val required: Boolean,
        /** Prompt for a typed answer; empty when there is none. */
        val typed: String = "",
    )

    /**
     * Shared by every plain yes/no question; displayOpt translates both entries.
     */
    private val YES_NO = listOf("Yes", "No")

    // Questions shared by several types, defined once.
    private val AREA = Q(
        "area", "What area do you serve?", emptyList(), required = true,
        typed = "The towns or area you serve")
    /**
     * Reused by Plumbing, HVAC and Electrical. Because answers are matched by question text, an
     * answer saved under one of these types is still found after switching to another of them.
     * Roofing's "urgent" has different wording, so that answer is not found there.
     */
    private val URGENT_TRADE = Q(
        "urgent", "Do you take urgent or emergency jobs?",
        listOf("Yes, 24/7", "Yes, during business hours", "No urgent jobs"),
        required = true)
    /**
     * Only Plumbing and HVAC use this question; it is optional, so missingRequired never lists it.
     */
    private val FEE_TRADE = Q(
        "fee", "Do you charge to come out and look?",
        listOf("Free quotes", "A set service-call fee", "It depends on the job"),
        required = false)

    // Each type: what a caller might actually want to know.
    val TABLE: Map<String, List<Q>> = mapOf(
        "Plumbing" to listOf(
            URGENT_TRADE, AREA, FEE_TRADE),
        "HVAC" to listOf(
            URGENT_TRADE, AREA, FEE_TRADE),
        "Electrical" to listOf(
            URGENT_TRADE, AREA,
            Q("licensed", "Are you a licensed electrical contractor?", YES_NO, required = false)),
        "Roofing" to listOf(
            Q("urgent", "Do you do emergency leak repairs?",
                listOf("Yes, 24/7", "Yes, during business hours", "No"),
                required = true),
            AREA, Q("free_estimate", "Are estimates free?", YES_NO, required = false)),
        "Landscaping" to listOf(
            Q("snow", "Do you do snow removal?",
                listOf("Yes", "Residential only", "Commercial only", "No"), required = true),
            Q("new_mowing", "Are you taking new lawn-care customers?",
                listOf("Yes", "No", "Waitlist"), required = true),
            AREA, Q("free_estimate", "Are estimates free?", YES_NO, required = false)),
        "Cleaning" to listOf(
            Q("insured", "Are you insured and bonded?", YES_NO, required = true),
            Q("supplies", "Do you bring your own supplies?",
                listOf("Yes", "No", "Sometimes"), required = true),
            AREA,
            Q("cancellation", "Is there a cancellation fee?",
                listOf("No fee", "Under 24 hours' notice", "Under 48 hours' notice"),
                required = false)),
        "Salon / Spa" to listOf(
            Q("walkins", "Do you take walk-ins?",
                listOf("Yes", "No — booking only", "When we're free"), required = true),
            Q("patch", "Do you need a patch test before colour or lashes?",
                listOf("No", "Yes, 24 hours before", "Yes, 48 hours before"), required = true),
            Q("cancellation", "What is your cancellation policy?",
                listOf("24 hours' notice please", "No cancellation fee"), required = false)),
        "Auto repair" to listOf(
            Q("towing", "Do you tow?",
                listOf("Our own truck", "A partner we call", "No"), required = true),
            Q("diag", "Do you charge for a diagnostic, and does it go toward the repair?",
                listOf("Free diagnostic", "Paid — goes toward the repair", "Paid — separate"),
                required = true),
            Q("wait", "Can I wait for my car or do I drop it off?",
                listOf("Wait or drop off", "Drop off only"), required = false)),
        "Real estate" to listOf(
            AREA,
            Q("callers", "Do you help buyers, sellers or both?",
                listOf("Buyers and sellers", "Mostly buyers", "Mostly sellers", "Rentals too"),
                required = true),
            Q("brokerage", "Which brokerage are you with?", emptyList(),
                required = false, typed = "Your brokerage")),
        "Property management" to listOf(
            Q("maint", "A tenant has no heat, a flood or a lockout — what should she do?",
                listOf("Flag it urgent and text you right away",
                       "Give our maintenance line",
                       "We don't handle maintenance"),
                required = true),
            AREA,
            Q("apply", "How do I apply for a unit?",
                listOf("Online application", "Call back to book a viewing first"),
                required = false)),
        "Dental / Clinic" to listOf(
            Q("cdcp", "Do you accept the Canadian Dental Care Plan (CDCP)?", YES_NO,
                required = true),
            Q("direct_billing", "Do you bill my insurance directly?", YES_NO,
                required = true),
            Q("newpts", "Are you taking new patients?",
                listOf("Yes — new patients welcome", "Yes, but there is a wait", "Not right now"),
                required = true),
            Q("urgent", "Do you see dental emergencies?",
                listOf("Same day when we can", "Next opening, flagged urgent",
                       "After hours we give the emergency clinic"),
                required = false)),
        "Restaurant" to listOf(
            Q("reservations", "Do you take reservations?",
                listOf("Yes", "No — walk-in only", "Large parties only"), required = true),
            Q("large_party", "From how many people is it a large party?",
                listOf("6", "8", "10", "12"), required = true),
            Q("allergy", "Can you handle food allergies?",
                listOf("Yes — tell us when you book", "No — we can't guarantee it",
                       "The chef calls you back"),
                required = true),
            Q("takeout", "Do you do takeout or delivery?",
                listOf("Takeout and delivery", "Takeout only", "Neither"), required = false)),
        "Trucking / Logistics" to listOf(
            Q("role", "Are you a carrier, a broker or both?",
                listOf("Carrier", "Broker", "Both"), required = true),
            Q("equipment", "What equipment do you run?",
                listOf("Dry van", "Reefer", "Flatbed", "Several kinds"), required = true),
            Q("hiring", "Are you hiring drivers?",
                listOf("No", "Company drivers", "Owner-operators", "Both"), required = true),
            Q("lanes", "Which lanes do you run?", emptyList(),
                required = false, typed = "Your main lanes")),
        "Barber" to listOf(
            Q("walkins", "Do you take walk-ins?",
                listOf("Always", "Weekdays only", "Appointment only"), required = true),
            Q("waitlist", "Can I get on the walk-in list by phone?",
                YES_NO, required = true),
            Q("payment", "How can I pay?",
                listOf("Cash only", "Card", "Cash or card"), required = false)),
        "Physio / Chiro / Massage" to listOf(
            Q("services", "Which services do you offer?",
                listOf("Physiotherapy", "Chiropractic", "Massage therapy (RMT)",
                       "Several of these"), required = true),
            Q("referral", "Do I need a doctor's referral?",
                listOf("No referral needed", "Some insurance plans need one"), required = true),
            Q("direct_billing", "Do you bill my insurance directly?",
                listOf("Yes, most extended health plans", "No — we give receipts for insurance"),
                required = true),
            Q("mva", "Do you take car accident or WSIB claims?", YES_NO, required = false)),
        "Accounting / Tax" to listOf(
            Q("cpa", "Are you a CPA?",
                listOf("Yes, a CPA", "No — a tax preparer or bookkeeper"), required = true),
            Q("new_clients", "Are you taking new clients?", YES_NO, required = true),
            Q("returns", "Do you do personal or corporate tax returns?",
                listOf("Personal", "Corporate", "Both"), required = true),
            Q("cra", "Can you help with a CRA letter or late returns?", YES_NO, required = false)),
        "Law / Immigration" to listOf(
            Q("scope", "What does your office handle?",
                listOf("Immigration only", "Other legal matters, no immigration", "Both"),
                required = true),
            Q("areas", "Which areas of law do you practise?",
                listOf("Family law", "Real estate", "Wills and estates", "Criminal",
                       "Immigration", "Several"),
                typed = "Name your practice areas", required = true),
            Q("immigration_by", "Who handles immigration files?",
                listOf("A lawyer", "A licensed paralegal",
                       "A regulated consultant (RCIC)", "We don't do immigration"),
                required = true)),
        "Insurance / Mortgage" to listOf(
            Q("kind", "Do you do insurance, mortgages or both?",
                listOf("Insurance", "Mortgages", "Both"), required = true),
            Q("lines", "Which kinds of insurance do you write?",
                listOf("Auto, home and tenant", "Business", "Life and health",
                       "All of these, life included"),
                typed = "Name every line — say life if you write it", required = true),
            Q("claims", "Who do I call to report a claim after hours?",
                listOf("The 24/7 claims number on your policy",
                       "Our own after-hours number"),
                required = true)),
        "Daycare" to listOf(
            Q("cwelcc", "Are you part of the $10-a-day program (CWELCC)?", YES_NO,
                required = true),
            Q("accepting", "Do you have spaces?",
                listOf("Yes", "Waitlist only", "No"), required = true),
            Q("ages", "Which ages do you take?",
                typed = "Type the ages", required = true,
                opts = listOf("Infants to 5", "Toddlers to 5", "Before and after school")),
            Q("licensed", "Are you a licensed child care centre?", YES_NO, required = false)),
        "Driving school" to listOf(
            Q("bde", "Is your beginner course MTO-approved (BDE)?", YES_NO, required = true),
            Q("road_test_car", "Can I use your car for the road test?",
                listOf("Yes, with a warm-up lesson", "Yes, car only", "No"), required = true),
            Q("languages", "Which languages do you teach in?",
                listOf("English", "English and French", "English and Punjabi", "Several"),
                required = true, typed = "Name the languages"),
            Q("pickup", "Do you pick me up for lessons?", YES_NO, required = false)),
        "Pet grooming / Vet" to listOf(
            Q("kind", "Are you a groomer, a vet clinic or both?",
                listOf("Grooming only", "Vet clinic", "Both"), required = true),
            Q("after_hours", "Where do I take my pet in an emergency after hours?",
                listOf("We are a grooming business only"), required = true,
                typed = "Emergency clinic name and phone number"),
            Q("new_clients", "Are you taking new clients?", YES_NO, required = false)),
        "Moving" to listOf(
            Q("pricing", "Do you charge a fixed price or by the hour?",
                listOf("Fixed price after a quote", "Hourly", "Either"), required = true),
            Q("minimum", "Is there a minimum, and do you charge travel time?",
                listOf("A minimum and travel time", "No minimum"), required = true,
                typed = "Type your minimum and travel charge"),
            Q("long_distance", "Do you do long-distance moves?",
                listOf("No", "Within the province", "Out of province too"), required = true),
            Q("specialty", "Do you move pianos or safes?", YES_NO, required = false)),
        "Tire / Truck repair" to listOf(
            Q("mobile", "Do you do roadside or mobile service?",
                listOf("Yes", "No — shop only"), required = true),
            Q("after_hours", "Are you open 24/7, and is there an after-hours rate?",
                listOf("24/7, after-hours rate applies", "Business hours only"), required = true),
            Q("vehicles", "Which vehicles do you service?",
                listOf("Cars and light trucks", "Heavy trucks and trailers", "All of them"),
                required = true),
            AREA),
    )

    /**
     * Returned by listFor for any industry that is not a TABLE key, including an empty one. It
     * contains AREA, so needsArea is true for unknown types. Its "urgent" question has its own
     * wording and is optional, unlike the trade version.
     */
    val GENERAL = listOf(
        Q("urgent", "Do you take urgent requests?",
            listOf("Yes, any time", "Yes, during business hours", "No"), required = false),
        AREA,
    )

    // What the agent should always find out from a caller of this kind, and
    // what it must never say. A null match marks the general fallback pack.
    data class Pack(
        val id: String,
        val match: Regex?,
        val findOut: List<String>,
        val never: List<String>,
    )

    // Checked in order; the first match wins and the last pack is the fallback.
    val PACKS: List<Pack> = listOf(
        Pack("clinic",
            "dental|dentist|clinic|physio|chiro|massage|medical|doctor|optom|derma|therap".toRegex(RegexOption.IGNORE_CASE),
            findOut = listOf(
                "the caller's full name and a number to reach them",
                "whether they have been seen here before",
                "what they would like the appointment for, in their own words",
                "how soon they need it, and any times that do not work"),
            never = listOf(
                "never give medical or clinical advice, and never say what a symptom might mean",
                "never tell a caller whether something is urgent -- take the details and flag it for the team",
                "never discuss anyone else's appointment or record",
                "never say a plan or insurance is covered unless the saved details say so")),
        Pack("professional",
            "law(?!n)|legal|immigration|notary|account|tax|bookkeep|insurance|mortgage|consult|advisor|advis".toRegex(RegexOption.IGNORE_CASE),
            findOut = listOf(
                "the caller's full name and a number to reach them",
                "what the matter is about, in one or two lines and in their own words",
                "whether they are already a client",
                "whether anything is on a deadline"),
            never = listOf(
                "never give legal, tax or financial advice, and never offer an opinion on the merits of a matter",
                "never say what something will cost beyond the fees in the saved details",
                "never say how a matter will turn out, or how long it will take, unless the saved details say so",
                "never discuss another client")),
        Pack("personal",
            "salon|saloon|spa|barber|hair|nail|beaut|lash|brow|tattoo|groom|vet\\b|\\bpet ".toRegex(RegexOption.IGNORE_CASE),
            findOut = listOf(
                "the caller's name and a number to reach them",
                "which service they want",
                "whether they want anyone in particular",
                "the days and times that suit them"),
            never = listOf(
                "never advise on anyone's health, skin or an animal's condition -- take the details and pass them on",
                "never promise a particular person is available without checking the calendar",
                "never quote a price that is not in the saved details")),
        Pack("hospitality",
            "restaurant|cafe|caf\u00e9|bistro|bar\\b|pub\\b|caterin|bakery|food|dining|takeout|take-out".toRegex(RegexOption.IGNORE_CASE),
            findOut = listOf(
                "the caller's name and a number to reach them",
                "how many people and what day and time",
                "whether it is a table, an order or an event",
                "anything they need the kitchen to know"),
            never = listOf(
                "never say a dish is free of an allergen unless the saved details say so -- take the note and pass it to the kitchen",
                "never confirm a table the calendar has not confirmed",
                "never quote a price that is not in the saved details")),
        Pack("property",
            "real estate|realtor|property|letting|rental|landlord|broker(age)?\\b".toRegex(RegexOption.IGNORE_CASE),
            findOut = listOf(
                "the caller's name and a number to reach them",
                "the address or listing they are calling about",
                "whether they are buying, selling, renting or letting",
                "when they are free to look"),
            never = listOf(
                "never quote a price, a rent or a fee that is not in the saved details",
                "never say whether an offer will be accepted, or what anyone else has offered",
                "never describe the condition of a property beyond the saved details")),
        Pack("care",
            "daycare|childcare|nursery|preschool|driving school|tutor|school|academy".toRegex(RegexOption.IGNORE_CASE),
            findOut = listOf(
                "the caller's name and a number to reach them",
                "who the place is for, and their age or level",
                "when they would want to start",
                "anything the team should know before they call back"),
            never = listOf(
                "never say a space is held or reserved -- take the details and pass them on",
                "never discuss another family or another student",
                "never quote a fee that is not in the saved details")),
        Pack("trades",
            "plumb|hvac|heat|furnac|air ?condition|electric|roof|landscap|lawn|clean|janitor|mov(ing|ers)|tire|auto|mechanic|garage|body ?shop|contract|renovat|paint|window|door|fenc|deck|pest|pool|duct|drain|septic|snow|glass|floor|handyman|weld|concrete|mason|gutter".toRegex(RegexOption.IGNORE_CASE),
            findOut = listOf(
                "the caller's name and a number to reach them",
                "the address, with the unit or buzzer if there is one",
                "what is wrong, in their own words",
                "when they are free for somebody to attend",
                "whether anything is leaking, sparking or unsafe right now"),
            never = listOf(
                "never say help is on the way, or that somebody will arrive by any particular time",
                "never quote a repair price -- only a call-out or visit charge that is in the saved details",
                "never tell a caller how to fix something themselves",
                "for anything unsafe -- gas, water over electrics, no heat in a cold snap -- take the details, mark it urgent, and say they are going straight to the team")),
        Pack("general", null,
            findOut = listOf(
                "the caller's name and a number to reach them",
                "what they are calling about, in their own words",
                "when suits them",
                "anything the team needs to know before calling back"),
            never = listOf(
                "never invent a price, a time or a service that is not in the saved details",
                "never promise when somebody will call back or attend",
                "never say yes to something you cannot see in the saved details -- take a message instead")),
    )

    /**
     * Canonical form used for every question-text comparison: lowercase, collapse whitespace runs
     * to one space, trim, strip a trailing run of ?, . or !, then trim again. Example: "  What
     * area   do you serve ?? " becomes "what area do you serve ?? ", then "what area do you serve
     * ??", then "what area do you serve " and finally "what area do you serve". The second trim is
     * needed for the space left before the punctuation.
     */
    private fun norm(s: String) =
        s.lowercase().replace(Regex("\\s+"), " ").trim().replace(Regex("[?.!]+$"), "").trim()

    /**
     * Only an exact, case-insensitive match on the whole key counts, with no partial or regex
     * match as packFor uses. "  plumbing " finds the Plumbing list, but "Plumber" or "Plumbing and
     * heating" gets GENERAL.
     */
    fun listFor(industry: String): List<Q> {
        // Trimmed and lowercased once here; each TABLE key is lowercased during the scan.
        val key = industry.trim().lowercase()
        // Scans entries in map order and returns the first key that matches. The keys differ by
        // more than case, so at most one can match.
        return TABLE.entries.firstOrNull { it.key.lowercase() == key }?.value ?: GENERAL
    }

    /**
     * Answers already saved for this industry's questions, by question id. A FAQ
     * matches when its question text equals the question's, ignoring case, extra
     * whitespace and trailing punctuation, and its answer is not blank.
     */
    fun stateOf(industry: String, faqs: List<OnbData.Faq>): Map<String, String> {
        // LinkedHashMap keeps the result in question-list order. starterScript ignores that order,
        // because it walks listFor again.
        val out = LinkedHashMap<String, String>()
        // Iterates questions, not FAQs. FAQs whose text matches no question in this list are
        // ignored, and answers are found by text regardless of the type they were saved under.
        for (q in listFor(industry)) {
            // Takes the first FAQ with matching normalised text and a non-blank answer. A blank
            // entry earlier in the list is skipped, so a later duplicate with an answer still
            // counts. The stored answer is trimmed.
            faqs.firstOrNull { norm(it.q) == norm(q.q) && it.a.isNotBlank() }
                ?.let { out[q.id] = it.a.trim() }
        }
        // Questions without an answer are absent from the map rather than mapped to an empty
        // string; callers test membership with `in`.
        return out
    }

    /**
     * Required questions that stateOf found no non-blank answer for, in list order. An empty
     * result means every required question for this type is answered.
     */
    fun missingRequired(industry: String, faqs: List<OnbData.Faq>): List<Q> {
        // A FAQ whose question matches but whose answer is blank or whitespace counts as missing
        // here.
        val got = stateOf(industry, faqs)
        // Optional questions are never returned, even if unanswered.
        return listFor(industry).filter { it.required && it.id !in got }
    }

    /**
     * Write an answer to one question into the FAQ list, replacing whatever was
     * there for that question.
     */
    fun apply(faqs: List<OnbData.Faq>, industry: String, id: String, answer: String)
        : List<OnbData.Faq> {
        // The id must belong to this industry's list. An id from another type, or any id when the
        // industry falls back to GENERAL and the id is not "urgent" or "area", throws instead of
        // writing.
        val q = listFor(industry).firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("not an answer: $id")
        // The answer is not checked against opts, so both picked options and free typed text are
        // stored through this same path.
        val a = answer.trim()
        // A blank answer throws rather than clearing the question. Removing an answer needs a
        // separate path, since stateOf would ignore a blank one anyway.
        if (a.isEmpty()) throw IllegalArgumentException("not an answer: $id")
        // Stored under the canonical English question text, not whatever wording the old entry
        // had, so later norm comparisons and TQ_FR lookups keep matching.
        val replacement = OnbData.Faq(q.q, a)
        // Builds a new list; the input list is only read.
        val out = ArrayList<OnbData.Faq>()
        // Tracks whether the replacement has been placed so that only one entry for the question
        // survives.
        var placed = false
        // Example: [A, area="x", B, area=""] answered with "Ottawa" gives [A, area="Ottawa", B].
        // The new answer takes the first match's position, and the later duplicate is dropped even
        // though its answer was blank.
        for (f in faqs) {
            // Uses the same normalisation as stateOf, so an entry saved with different case,
            // spacing or trailing punctuation is replaced rather than left beside the new one.
            if (norm(f.q) == norm(q.q)) {
                // Every matching entry after the first is dropped without being copied.
                if (!placed) { out.add(replacement); placed = true }
            } else out.add(f)
        }
        // With no existing entry for the question, the answer is appended at the end, after all
        // other FAQs.
        if (!placed) out.add(replacement)
        // Unrelated FAQs keep their original order.
        return out
    }

    /** Whether this industry's question list includes the service-area question. */
    fun needsArea(industry: String) = listFor(industry).any { it.id == "area" }

    /**
     * Unlike listFor, this matches by regex anywhere in the text, so free-form industry names also
     * get a pack. PACKS order decides overlaps. "Massage therapy clinic" hits "clinic" before
     * "personal" is tried. "Lawn care" passes over "professional" because the lookahead in
     * "law(?!n)" rejects "lawn", and it lands in "trades". "Law / Immigration" does match
     * "professional". "Trucking / Logistics" matches no regex and gets "general".
     */
    fun packFor(industry: String): Pack {
        // Surrounding whitespace is trimmed; the regexes themselves are case-insensitive.
        val i = industry.trim()
        // Blank or whitespace-only input skips matching and goes straight to the fallback.
        if (i.isNotEmpty()) {
            // The general pack's null match makes `?.` return null, and `== true` is false for
            // null, so that pack is never chosen inside the loop and is reached only through the
            // fallback below.
            for (p in PACKS) if (p.match?.containsMatchIn(i) == true) return p
        }
        // The fallback relies on the general pack staying last in PACKS; appending a pack after it
        // would make the new pack the default.
        return PACKS.last()
    }

    /**
     * The agent's starting instructions, built from the business details, the
     * saved answers and the industry's pack.
     */
    fun starterScript(
        agentName: String,
        business: String,
        industry: String,
        details: String,
        faqs: List<OnbData.Faq>
    ): String {
        // A blank agent name falls back to "Muse".
        val agent = agentName.trim().ifEmpty { "Muse" }
        // A blank business name reads "this business" in the first sentence.
        val biz = business.trim().ifEmpty { "this business" }
        // The pack comes from the free-text industry by regex, while the answers below come from
        // the exact-key question list, so a type can get a specific pack with GENERAL questions or
        // the other way round.
        val pack = packFor(industry)
        // Upper-cases only the first character; the rest of the sentence is unchanged.
        fun cap(s: String) = s.replaceFirstChar { it.uppercase() }

        // Each entry becomes one line of the script, in the order they are added.
        val parts = ArrayList<String>()
        // Identity line, always first.
        parts.add("You are $agent, the receptionist for $biz.")
        // details is free text, one service or price per line.
        val d = details.trim()
        // Without details the services sentence is left out entirely rather than shown empty.
        if (d.isNotEmpty()) {
            // Splits on LF or CRLF and drops blank lines. Because d was trimmed and is non-empty,
            // at least one line survives.
            val lines = d.split(Regex("\\r?\\n")).filter { it.isNotBlank() }
            // Example: "Drain cleaning $150\n\nFurnace tune-up $120" becomes "Services and prices
            // you know: Drain cleaning $150; Furnace tune-up $120."
            parts.add("Services and prices you know: ${lines.joinToString("; ")}.")
        }
        // Only questions with a saved non-blank answer contribute a line below.
        val got = stateOf(industry, faqs)
        // Walks the type's question list so the sentences keep question order, not FAQ order.
        val told = listFor(industry)
            .filter { it.id in got }
            .map { "${it.q.removeSuffix("?")}: ${got[it.id]}" }
        // Each answered question becomes its text without the final "?" plus the answer. Example:
        // "What area do you serve: Ottawa and Gatineau." With no answers the sentence is omitted.
        if (told.isNotEmpty()) parts.add("What the owner told you: ${told.joinToString(". ")}.")
        // The pack's findOut items are joined with "; " into one sentence. The trades pack lists
        // five items and the others four.
        parts.add("On every call, find out ${pack.findOut.joinToString("; ")}.")
        // Each never item becomes its own line. " -- " is turned into an em dash, the first letter
        // is capitalised and a period is added. Example: "never discuss another client" becomes
        // "Never discuss another client." Items without " -- " only get the capital and the
        // period.
        for (n in pack.never) parts.add(cap(n.replace(" -- ", " — ")) + ".")
        // Catch-all instruction, always the last line.
        parts.add("Anything you do not know: take a name and number for a call-back.")
        // Lines are joined with "\n", with no trailing newline.
        return parts.joinToString("\n")
    }

    /** An app-config override under "tq:<question>" wins; otherwise the built-in French text, else the question itself. */
    fun display(q: String, lang: Lang): String =
        AppConfigHolder.current.copyFor(lang, "tq:$q")
            ?: if (lang == Lang.FR) TQ_FR[q] ?: q else q

    /**
     * Options are looked up in OPT_FR by their exact English text. Any option without an entry,
     * such as "Online application", is shown in English even in French. Unlike display, there is
     * no app-config override here.
     */
    fun displayOpt(opt: String, lang: Lang): String =
        if (lang == Lang.FR) OPT_FR[opt] ?: opt else opt

    /** French labels for answer options. */
    private val OPT_FR: Map<String, String> = mapOf(
        "Yes" to "Oui", "No" to "Non", "Sometimes" to "Parfois", "Both" to "Les deux",
        "Neither" to "Aucun des deux", "Yes, 24/7" to "Oui, 24/7",
        "Yes, during business hours" to "Oui, pendant les heures d'ouverture",
        "No urgent jobs" to "Pas de travaux urgents", "Free quotes" to "Soumissions gratuites",
        "Yes, any time" to "Oui, en tout temps", "Always" to "Toujours",
        "Hourly" to "À l'heure", "Personal" to "Particuliers", "Corporate" to "Entreprises",
        "Insurance" to "Assurance", "Mortgages" to "Hypothèques",
        "Carrier" to "Transporteur", "Broker" to "Courtier",
        "Several" to "Plusieurs", "Several kinds" to "Plusieurs types",
        "Waitlist" to "Liste d'attente", "Waitlist only" to "Liste d'attente seulement",
        "Card" to "Carte", "Cash only" to "Comptant seulement", "Cash or card" to "Comptant ou carte",
        "No fee" to "Aucuns frais", "Residential only" to "Résidentiel seulement",
        "Commercial only" to "Commercial seulement",
        "Drop off only" to "Dépôt seulement", "Wait or drop off" to "Attendre ou déposer",
    )

    /** French text for each question in the type lists. */
    val TQ_FR: Map<String, String> = mapOf(
        "What area do you serve?" to "Quelle région desservez-vous?",
        "Do you take urgent or emergency jobs?" to "Prenez-vous des travaux urgents ou d'urgence?",
        "Do you charge to come out and look?" to "Facturez-vous le déplacement pour venir voir?",
        "Are you a licensed electrical contractor?" to "Êtes-vous un entrepreneur électricien licencié?",
        "Do you do emergency leak repairs?" to "Faites-vous des réparations de fuites d'urgence?",
        "Are estimates free?" to "Les estimations sont-elles gratuites?",
        "Do you do snow removal?" to "Faites-vous du déneigement?",
        "Are you taking new lawn-care customers?" to "Acceptez-vous de nouveaux clients pour l'entretien de pelouse?",
        "Are you insured and bonded?" to "Êtes-vous assuré et cautionné?",
        "Do you bring your own supplies?" to "Apportez-vous vos propres produits?",
        "Is there a cancellation fee?" to "Y a-t-il des frais d'annulation?",
        "Do you take walk-ins?" to "Acceptez-vous les clients sans rendez-vous?",
        "Do you need a patch test before colour or lashes?" to "Faut-il un test cutané avant une coloration ou des cils?",
        "What is your cancellation policy?" to "Quelle est votre politique d'annulation?",
        "Do you tow?" to "Faites-vous du remorquage?",
        "Do you charge for a diagnostic, and does it go toward the repair?" to "Facturez-vous le diagnostic, et est-il déduit de la réparation?",
        "Can I wait for my car or do I drop it off?" to "Puis-je attendre sur place ou dois-je laisser la voiture?",
        "Do you help buyers, sellers or both?" to "Aidez-vous les acheteurs, les vendeurs ou les deux?",
        "Which brokerage are you with?" to "Avec quelle agence êtes-vous?",
        "A tenant has no heat, a flood or a lockout — what should she do?" to "Un locataire n'a pas de chauffage, a une inondation ou est enfermé dehors — que doit-elle faire?",
        "How do I apply for a unit?" to "Comment fait-on une demande pour un logement?",
        "Do you accept the Canadian Dental Care Plan (CDCP)?" to "Acceptez-vous le Régime canadien de soins dentaires (RCSD)?",
        "Do you bill my insurance directly?" to "Faites-vous la facturation directe à mon assurance?",
        "Are you taking new patients?" to "Acceptez-vous de nouveaux patients?",
        "Do you see dental emergencies?" to "Voyez-vous les urgences dentaires?",
        "Do you take reservations?" to "Prenez-vous les réservations?",
        "From how many people is it a large party?" to "À partir de combien de personnes est-ce un grand groupe?",
        "Can you handle food allergies?" to "Pouvez-vous tenir compte des allergies alimentaires?",
        "Do you do takeout or delivery?" to "Faites-vous des commandes à emporter ou la livraison?",
        "Are you a carrier, a broker or both?" to "Êtes-vous transporteur, courtier ou les deux?",
        "What equipment do you run?" to "Quel équipement exploitez-vous?",
        "Are you hiring drivers?" to "Embauchez-vous des chauffeurs?",
        "Which lanes do you run?" to "Quels trajets faites-vous?",
        "Can I get on the walk-in list by phone?" to "Puis-je m'inscrire sur la liste sans rendez-vous par téléphone?",
        "How can I pay?" to "Comment puis-je payer?",
        "Which services do you offer?" to "Quels services offrez-vous?",
        "Do I need a doctor's referral?" to "Ai-je besoin d'une référence médicale?",
        "Do you take car accident or WSIB claims?" to "Acceptez-vous les réclamations d'accident d'auto ou de la CNESST/WSIB?",
        "Are you a CPA?" to "Êtes-vous CPA?",
        "Are you taking new clients?" to "Acceptez-vous de nouveaux clients?",
        "Do you do personal or corporate tax returns?" to "Faites-vous les déclarations de particuliers ou d'entreprises?",
        "Can you help with a CRA letter or late returns?" to "Pouvez-vous aider avec une lettre de l'ARC ou des déclarations en retard?",
        "What does your office handle?" to "De quoi s'occupe votre bureau?",
        "Which areas of law do you practise?" to "Quels domaines du droit pratiquez-vous?",
        "Who handles immigration files?" to "Qui traite les dossiers d'immigration?",
        "Do you do insurance, mortgages or both?" to "Faites-vous de l'assurance, des hypothèques ou les deux?",
        "Which kinds of insurance do you write?" to "Quels types d'assurance offrez-vous?",
        "Who do I call to report a claim after hours?" to "Qui dois-je appeler pour déclarer un sinistre après les heures?",
        "Are you part of the $10-a-day program (CWELCC)?" to "Faites-vous partie du programme à 10 $ par jour (SPAGJE)?",
        "Do you have spaces?" to "Avez-vous des places?",
        "Which ages do you take?" to "Quels âges acceptez-vous?",
        "Are you a licensed child care centre?" to "Êtes-vous un service de garde agréé?",
        "Is your beginner course MTO-approved (BDE)?" to "Votre cours pour débutants est-il approuvé (BDE)?",
        "Can I use your car for the road test?" to "Puis-je utiliser votre voiture pour l'examen de conduite?",
        "Which languages do you teach in?" to "Dans quelles langues enseignez-vous?",
        "Do you pick me up for lessons?" to "Venez-vous me chercher pour les leçons?",
        "Are you a groomer, a vet clinic or both?" to "Êtes-vous toiletteur, clinique vétérinaire ou les deux?",
        "Where do I take my pet in an emergency after hours?" to "Où amener mon animal en urgence après les heures?",
        "Do you charge a fixed price or by the hour?" to "Facturez-vous un prix fixe ou à l'heure?",
        "Is there a minimum, and do you charge travel time?" to "Y a-t-il un minimum, et facturez-vous le temps de déplacement?",
        "Do you do long-distance moves?" to "Faites-vous des déménagements longue distance?",
        "Do you move pianos or safes?" to "Déménagez-vous des pianos ou des coffres-forts?",
        "Do you do roadside or mobile service?" to "Offrez-vous un service routier ou mobile?",
        "Are you open 24/7, and is there an after-hours rate?" to "Êtes-vous ouvert 24/7, et y a-t-il un tarif après les heures?",
        "Which vehicles do you service?" to "Quels véhicules entretenez-vous?",
        "Do you take urgent requests?" to "Prenez-vous les demandes urgentes?",
    )
}
