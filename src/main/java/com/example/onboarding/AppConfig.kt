/*
 * Turns a JSON document of plans, prices, trial terms, copy and links into an immutable AppConfig,
 * with a raw-string JSON copy compiled into the app as the fallback. parse reads the root object
 * with MiniJson, builds each PlanInfo through the private plan helper, and fills the per-language
 * maps through langStrings and langLists, with a default for each missing scalar. BUNDLED parses
 * BUNDLED_JSON once, on first access, and link falls back to its links when a key is absent.
 * Per-language lookups go through langKey, so each language map is keyed by "en" or "fr".
 */
package com.example.onboarding

/**
 * Raw string, so the JSON needs no escaping; the ${'$'} template is the only way to put a literal
 * dollar sign into a Kotlin raw string. It must stay parseable with at least one usable plan, or
 * first access to BUNDLED throws.
 */
const val BUNDLED_JSON =
    """{"ok":true,"v":1,"as_of":"","currency":"CAD","cycles":["monthly","annual"],
"plans":[
 {"id":"solo","name":"Solo","monthly":39.99,"annual":383.88,"annual_mo":31.99,"calls":40,"per_call":"${'$'}1.00",
  "tagline":{"en":"One person, 1–2 calls a day","fr":"Une personne, 1 à 2 appels par jour"},"adds":{"en":[],"fr":[]}},
 {"id":"starter","name":"Starter","monthly":59.99,"annual":575.88,"annual_mo":47.99,"calls":100,"per_call":"60¢",
  "tagline":{"en":"One-person trades, 3–4 calls a day","fr":"Travailleur autonome, 3 à 4 appels par jour"},
  "adds":{"en":["Live transfer — puts a caller through to you when they ask for a person","Remembers callers — a returning caller is greeted by name"],
          "fr":["Transfert en direct — passe l'appelant à vous quand il demande une personne","Reconnaît les clients — un client qui rappelle est accueilli par son nom"]}},
 {"id":"pro","name":"Pro","monthly":99.99,"annual":959.88,"annual_mo":79.99,"calls":200,"per_call":"50¢","popular":true,
  "tagline":{"en":"Small teams, 6–7 calls a day","fr":"Petites équipes, 6 à 7 appels par jour"},
  "adds":{"en":["ਪੰਜਾਬੀ · हिन्दी · Español and more — she mirrors the caller's language","Call recordings, play any call back, kept 90 days"],
          "fr":["ਪੰਜਾਬੀ · हिन्दी · Español et plus — elle suit la langue de l'appelant","Enregistrements des appels, réécoute, conservés 90 jours"]}},
 {"id":"growth","name":"Growth","monthly":169.99,"annual":1631.88,"annual_mo":135.99,"calls":350,"per_call":"49¢",
  "tagline":{"en":"Multi-crew, 11–12 calls a day","fr":"Plusieurs équipes, 11 à 12 appels par jour"},
  "adds":{"en":["Calls back people who spoke to her and did not book","Review requests texted after the job","Up to 10 calls at once, no busy signal","Priority support, answered within one business day"],
          "fr":["Rappelle les gens qui lui ont parlé sans réserver","Demandes d'avis textées après le travail","Jusqu'à 10 appels à la fois, jamais de ligne occupée","Soutien prioritaire, réponse en un jour ouvrable"]}},
 {"id":"scale","name":"Scale","monthly":249.99,"annual":2399.88,"annual_mo":199.99,"calls":650,"per_call":"38¢",
  "tagline":{"en":"Multi-branch, 21–22 calls a day","fr":"Plusieurs succursales, 21 à 22 appels par jour"},
  "adds":{"en":["Your own voice — a clone of you or your staff","Script written with you at setup, one working session"],
          "fr":["Votre propre voix — un clone de vous ou de votre équipe","Texte écrit avec vous à la configuration, une séance de travail"]}}
],
"every_plan":{"en":["24/7 answering — every call, nights and weekends","Every caller's name and number captured, texted to you the moment the call ends","Books straight into Google Calendar, Outlook or Apple iCloud","Text confirmation to the caller, and a reminder the night before","Full transcript and summary of every call, two-way texting","English · Français"],
              "fr":["Réponse 24/7 — chaque appel, soirs et fins de semaine","Le nom et le numéro de chaque appelant, textés dès la fin de l'appel","Prise de rendez-vous directement dans Google Agenda, Outlook ou iCloud","Confirmation par texto au client, et un rappel la veille","Transcription et résumé de chaque appel, textos dans les deux sens","Français · English"]},
"trial":{"nocard":false,"chat":false,"card":false,"days":7,"minutes":20,"package":{
  "included":{"en":["A real number — forward your line to it, or hand it out","24/7 answering, booking, caller texts","A text and an email to you after every call, with the transcript","All languages, and call recordings you can play back","Her name, your script, your business type's questions","Calendar integrations"],
              "fr":["Un vrai numéro — transférez votre ligne vers lui, ou donnez-le","Réponse 24/7, prise de rendez-vous, textos aux clients","Un texto et un courriel à vous après chaque appel, avec la transcription","Toutes les langues, et les enregistrements des appels","Son nom, votre texte, les questions de votre type d'entreprise","Intégrations de calendrier"]},
  "paid_only":[{"feature":{"en":"Your own voice (cloning)","fr":"Votre propre voix (clonage)"},"plan":"scale"},
               {"feature":{"en":"Returned calls — she calls back people who did not book","fr":"Rappels — elle rappelle les gens qui n'ont pas réservé"},"plan":"growth"},
               {"feature":{"en":"Extra lines and up to 10 calls at once","fr":"Lignes supplémentaires et jusqu'à 10 appels à la fois"},"plan":"growth"},
               {"feature":{"en":"CRM sync (HubSpot, HighLevel, Housecall Pro, Follow Up Boss, Jobber)","fr":"Synchronisation CRM (HubSpot, HighLevel, Housecall Pro, Follow Up Boss, Jobber)"},"plan":"paid"}]}},
"overage":{"per_min":0.18,"cap_min":10},
"copy":{"en":{},"fr":{}},
"links":{"pricing":"https://app.example/pricing","terms":"https://app.example/receptionist/terms","privacy":"https://app.example/receptionist/privacy","manage":"https://app.example/app?tab=plan","forwarding":"https://app.example/receptionist/forwarding","support":"info@app.example"},
"push":{"armed":false},"source":{"env":false,"table":false}}"""

/**
 * Only Lang.FR maps to "fr"; every other language reads the "en" entries.
 */
internal fun langKey(lang: Lang): String = if (lang == Lang.FR) "fr" else "en"

/**
 * Plans, prices, trial terms, copy and links as served by the backend, with a
 * built-in [BUNDLED] copy to fall back on.
 */
data class AppConfig(
    val version: Int,
    val asOf: String,
    val currency: String,
    val plans: List<PlanInfo>,
    /** Per-language "in every plan" bullets. */
    val everyPlan: Map<String, List<String>>,
    val trial: TrialTerms,
    /** Overage price per minute. */
    val overagePerMin: Double,
    val copy: Map<String, Map<String, String>>,
    val links: Map<String, String>,
    /** Whether push is armed server-side. */
    val pushArmed: Boolean,
    /** Whether this config came from the server rather than the built-in copy. */
    val fromServer: Boolean,
) {
    /**
     * Case-insensitive match, so "PRO" finds "pro"; with duplicate ids the first in list order
     * wins, and an unknown id gives null.
     */
    fun plan(id: String): PlanInfo? = plans.firstOrNull { it.id.equals(id, true) }

    /**
     * The English fallback applies only when the "fr" key is absent, so a present but empty French
     * list returns empty rather than English.
     */
    fun everyPlan(lang: Lang): List<String> = everyPlan[langKey(lang)] ?: everyPlan["en"] ?: emptyList()

    /**
     * No English fallback here, so a key missing in the French copy returns null even when English
     * has it.
     */
    fun copyFor(lang: Lang, key: String): String? = copy[langKey(lang)]?.get(key)

    /**
     * Reads the bundled map directly rather than calling link again, so it cannot recurse; a key
     * in neither map yields an empty string.
     */
    fun link(k: String): String = links[k] ?: BUNDLED.links[k].orEmpty()

    /**
     * BUNDLED is built by parse itself, so the bundled and server configs go through the same
     * defaults and filters.
     */
    companion object {
        /** Built-in config shipped with the app, used when nothing has come from the server. */
        val BUNDLED: AppConfig by lazy {
            // Evaluated once, on first access; a parse failure throws IllegalStateException there,
            // and the lazy delegate retries on the next access.
            parse(
                BUNDLED_JSON,
                fromServer = false,
            ) ?: error("bundled config")
        }

        /** Returns null when the JSON isn't an object, reports ok=false, or has no usable plans.
         *  Keys this build doesn't know are ignored. */
        fun parse(json: String?, fromServer: Boolean = true): AppConfig? {
            // Anything MiniJson.parseOrNull does not return as a map, such as a top-level array,
            // yields null.
            val r = MiniJson.parseOrNull(json) as? Map<String, Any?> ?: return null
            // Only an explicit false rejects the document; a missing or non-boolean "ok" is
            // accepted.
            if (r["ok"] == false) return null
            // Entries that are not objects, or that plan rejects, are dropped silently; the
            // document fails only when no plan survives.
            val plans = (r["plans"] as? List<*>)?.mapNotNull { (it as? Map<String, Any?>)?.let(::plan) }
                ?.takeIf { it.isNotEmpty() } ?: return null
            // Missing trial fields default to 7 days and 20 minutes, and each of the three trial
            // flags is true only when the JSON holds a literal true.
            val trial = r.objAt("trial")
            val pkg = trial.objAt("package")
            // A blank currency becomes "CAD", and a missing or non-numeric overage price becomes
            // 0.18. Copy is kept for "en" and "fr" only, and any non-string value in copy or links
            // is dropped.
            return AppConfig(
                version = r.int("v", 1),
                asOf = r.str("as_of"),
                currency = r.str("currency").ifBlank { "CAD" },
                plans = plans,
                everyPlan = langLists(r["every_plan"]),
                trial = TrialTerms(
                    nocard = trial["nocard"] == true,
                    chat = trial["chat"] == true,
                    card = trial["card"] == true,
                    days = trial.int("days", 7),
                    minutes = trial.int("minutes", 20),
                    included = langLists(pkg["included"]),
                    paidOnly = pkg.listAt("paid_only").mapNotNull {
                        (it as? Map<String, Any?>)?.let { o -> PaidOnly(langStrings(o["feature"]), o.str("plan")) }
                    },
                ),
                overagePerMin = ((r.objAt("overage"))["per_min"] as? Number)?.toDouble() ?: 0.18,
                copy = listOf("en", "fr").associateWith { k ->
                    r.objAt("copy").objAt(k).entries
                        .mapNotNull { (kk, v) -> (v as? String)?.let { kk to it } }.toMap()
                },
                links = r.objAt("links").entries
                    .mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap(),
                pushArmed = r.objAt("push")["armed"] == true,
                fromServer = fromServer,
            )
        }

        // Returns null for a plan without an id or a monthly price; every other field has a
        // fallback.
        private fun plan(p: Map<String, Any?>): PlanInfo? {
            // The return inside ifBlank leaves plan itself, so a blank id drops the whole entry.
            val id = p.str("id").ifBlank { return null }
            val monthly = (p["monthly"] as? Number)?.toDouble() ?: return null
            // Without "annual_mo", the monthly price is discounted 20% and rounded to cents, and a
            // missing "annual" is twelve times that. For 59.99: 59.99 × 0.8 = 47.992, × 100 =
            // 4799.2, rounded to 4799, giving 47.99 a month and 575.88 a year. A missing name
            // capitalises the id's first letter, so "solo" becomes "Solo".
            return PlanInfo(
                id = id,
                name = p.str("name").ifBlank { id.replaceFirstChar { it.uppercase() } },
                monthly = monthly,
                annual = (p["annual"] as? Number)?.toDouble() ?: (Math.round(monthly * 0.8 * 100.0) / 100.0 * 12.0),
                annualMo = (p["annual_mo"] as? Number)?.toDouble() ?: (Math.round(monthly * 0.8 * 100.0) / 100.0),
                calls = p.int("calls", 0),
                perCall = p.str("per_call"),
                popular = p["popular"] == true,
                tagline = langStrings(p["tagline"]),
                adds = langLists(p["adds"]),
            )
        }

        // Keeps only string values, so a language whose value is a number or an object is left out
        // of the map.
        private fun langStrings(v: Any?): Map<String, String> =
            (v as? Map<*, *>)?.entries?.mapNotNull { (k, x) -> (x as? String)?.let { k as String to it } }?.toMap().orEmpty()

        // Drops languages whose value is not a list, and drops non-string items inside a list that
        // is kept.
        private fun langLists(v: Any?): Map<String, List<String>> =
            (v as? Map<*, *>)?.entries?.mapNotNull { (k, x) ->
                (x as? List<*>)?.mapNotNull { it as? String }?.let { k as String to it }
            }?.toMap().orEmpty()

        // Number.toInt truncates, so 7.9 becomes 7; a missing or non-numeric value gives the
        // default d.
        private fun Map<String, Any?>.int(k: String, d: Int): Int =
            (this[k] as? Number)?.toInt() ?: d
    }
}
