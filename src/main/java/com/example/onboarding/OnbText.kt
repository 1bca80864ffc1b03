/*
 * Supplies every piece of user-facing onboarding text from two private maps, one English and one
 * French, that share the same dotted keys. The English map also serves as the reference list of
 * keys. Callers go through t, which reads the app config held in AppConfigHolder.current at each
 * call, falls back to these maps, and then fills named placeholders such as {email} or {n} from
 * the caller's values. missingFrench and keys expose the English key set so other code can list
 * the whole catalogue or find French gaps. Both maps are read-only and built once with the object,
 * so calls can happen in any order.
 */
package com.example.onboarding

/**
 * Built-in English and French copy for the onboarding screens, keyed by string id.
 */
object OnbText {

    /**
     * Last fallback for every language, so any key listed here is never shown raw, whatever the
     * requested language. Keys are grouped by prefix per screen or role: questions under q., input
     * hints under ph., tappable choices under c., validation messages under err., in-progress
     * lines under w. Braced names such as {carrier}, {code} or {plan} are left in the text for t
     * to fill. In plan.overage the backslash stops Kotlin from treating ${rate} as a string
     * template, so the text keeps a literal dollar sign followed by the {rate} placeholder. With
     * rate set to 0.25, that becomes "$0.25/min". In mapOf a repeated key keeps only its last
     * value.
     */
    private val EN = mapOf(
        // Welcome
        "welcome.title" to "Your phone, answered. Every time.",
        "welcome.body" to "Muse answers your business calls, books the job and texts you every lead — in English, French and more.",
        "welcome.create" to "Create an account",
        "welcome.login" to "Log in",
        "welcome.foot" to "Set up in a few minutes.",

        // Create an account
        "acc.title" to "Create your account",
        "acc.sub" to "One account for the app and calldesk.example.",
        "acc.name" to "Your name",
        "acc.email" to "Email",
        "acc.pass" to "Password",
        "acc.pass2" to "Confirm password",
        "acc.email_ph" to "name@yourbusiness.com",
        "acc.pass_ph" to "At least 8 characters",
        "acc.terms" to "I agree to the Terms of Use and the Privacy Policy.",
        "acc.terms_link" to "Read the Terms and Privacy Policy",
        "acc.sms" to "Text me about my account and service updates.",
        "acc.sms_dim" to "Optional. Reply STOP at any time to stop them.",
        "acc.go" to "Create account",
        "acc.busy" to "One sec…",
        "acc.have" to "Already have an account? Log in",
        "err.fullname" to "Please tell us your name.",
        "err.email" to "That does not look like an email address.",
        "err.pw_len" to "Password needs at least 8 characters.",
        "err.pw_match" to "Those two passwords don't match.",
        "err.terms" to "Please agree to the Terms of Use and Privacy Policy to continue.",
        "confirm.h" to "Check your email",
        "confirm.p" to "I sent a link to {email}. Open it to confirm your address, then log in here — Muse picks up the setup right where you are.",
        "confirm.login" to "I've confirmed — log in",

        // Chat
        "top.title" to "Set up with Muse",
        "top.progress" to "Her setup {n}/8",
        "send" to "Send",
        "your_answer" to "Your answer",
        "typing" to "Muse is typing",
        "hi" to "Hi, I'm Muse. I'll set up your receptionist with you right here — tap an answer or type your own. Everything saves as you go.",
        // Business name
        "q.name" to "What's your business called?",
        "ph.name" to "Your business name",
        // Business type
        "q.type" to "What kind of business is it?",
        "ph.type" to "Type it, e.g. plumbing",
        "c.other" to "Something else",
        // Phone
        "q.phone" to "What number do your customers call?",
        "ph.phone" to "Your business phone",
        "err.phone" to "We need your phone number — it is how we know which area code her number should come from.",
        "err.phone_bad" to "That does not look like a Canadian or US number. We read your area code from it, so it has to be one we can dial.",
        // Website
        "q.web" to "Do you have a website? I can read it for your services and prices.",
        "ph.web" to "yourbusiness.ca",
        "c.noweb" to "I don't have one",
        "err.web" to "That does not look like a website address. Type it like yourbusiness.ca, or tap \"I don't have one\".",
        "w.read" to "Reading your site…",
        "read.ok" to "Done. I found your services and prices, and I'll go over them with you.",
        "read.nothing" to "I reached the site but found nothing I could use. We'll type the services in together.",
        "read.failed" to "I couldn't read it. We'll type the services in together.",
        // Declaration
        "q.decl" to "One thing before I save your business. Please confirm this:",
        "decl" to "I own or manage this business, the details above are correct, and I'm authorized to forward its calls to CallDesk.",
        "decl.go" to "I confirm",
        "decl.said" to "Confirmed",
        "saving" to "Saving…",
        "saved" to "Saved",
        "save.err" to "I couldn't save that just now: {why}",
        "c.retry" to "Try again",
        // Hours
        "q.hours" to "When should she tell callers you're open? She still picks up every call, day and night.",
        "c.h_week" to "Mon–Fri 8–6",
        "c.h_wkend" to "Weekends too",
        "c.h_24" to "Open 24/7",
        "ph.hours" to "Or type your hours, e.g. Mon–Sat 9–5",
        // Services
        "q.services" to "What do you offer? List your main services, with prices only if you want her to say them.",
        "q.services_read" to "I read your site and found these. She only says what's on this list:",
        "c.looks_right" to "Looks right",
        "ph.services" to "Type your services (and prices)",
        // Area
        "q.area" to "Where do you work? Name your town or the area you cover.",
        "ph.area" to "Your town or area",
        "c.skip" to "Skip",
        // CDCP
        "q.cdcp" to "Callers to dental clinics always ask about CDCP. One tap each:",
        // Languages
        "q.lang" to "Which languages should she answer in? English is always on. Tap all that apply.",
        "c.done" to "Done",
        "c.english_only" to "English only",
        // Agent name
        "q.agent" to "What do you want to name your receptionist? Callers hear it when she picks up.",
        "c.muse" to "Keep “Muse”",
        "c.keep_name" to "Keep “{name}”",
        "ph.agent" to "Type a name",
        "err.agent" to "A first name, up to 30 letters.",
        "agent.ok" to "She's {name} — that's the name in her greeting and her script.",
        // Prohibitions
        "q.never" to "Last one: anything she must never promise? She'll say she'll check with you instead.",
        "c.nothing_off" to "Nothing off-limits",
        // Script + the feedback row
        "w.script" to "Writing her script… about 20 seconds.",
        "script.h" to "I wrote her script from your answers. A draft — not on any line yet:",
        "c.approve" to "Approve the script",
        "c.friendlier" to "Make it friendlier",
        "c.shorter" to "Shorter",
        "c.formal" to "More formal",
        "ph.change" to "Or tell me what to change",
        "ph.own" to "Or say it your way",
        "script.ok" to "Approved. That's what callers will hear.",
        "script.skip" to "No problem — the script can be written later from Setup.",
        "c.later" to "Later",
        "chat.done" to "That's everything. Let's look it over.",

        // Review
        "c.review" to "Review her setup",
        "rev.title" to "Meet your receptionist.",
        "rev.sub" to "Tap any line to change it.",
        "rev.business" to "Business",
        "rev.type" to "Type of business",
        "rev.phone" to "Phone customers call",
        "rev.website" to "Website",
        "rev.hours" to "Hours",
        "rev.tz" to "Time zone",
        "rev.services" to "Services",
        "rev.answers" to "Answers she gives",
        "rev.languages" to "Languages",
        "rev.agent" to "Her name",
        "rev.script" to "Script",
        "rev.script_ok" to "Approved",
        "rev.script_none" to "Not written yet",
        "rev.none" to "Not set",
        "rev.answers_n" to "{n} answers",
        "rev.continue" to "Looks good — continue",
        "rev.save" to "Save",
        "rev.cancel" to "Cancel",

        // Forwarding
        "fwd.title" to "Your phone line",
        "fwd.q" to "How will callers reach her?",
        "fwd.keep" to "Keep my number",
        "fwd.rec" to "Recommended",
        "fwd.keep_d" to "Calls to the number you already advertise forward to her. Nothing to reprint.",
        "fwd.missed" to "Only calls I miss",
        "fwd.all" to "Every call",
        "fwd.missed_d" to "Your phone rings first; she picks up the ones you miss.",
        "fwd.all_d" to "Every call goes straight to her.",
        "fwd.new" to "Get a new number",
        "fwd.new_d" to "A local number from your area code. Put it on your website, your Google listing and your van once it is live.",
        "fwd.carrier_q" to "Who is your phone company?",
        "fwd.dial_h" to "Dial this from your business phone",
        "fwd.her_number" to "her number",
        "fwd.no_number" to "Her number is made when your trial starts. Then dial this code with her number where it says “her number” — it is also on your Setup screen.",
        "fwd.off_h" to "Turn it off or change it later",
        "fwd.off_this" to "To stop it, dial {code} from the same phone.",
        "fwd.off_other" to "Set up the other way before? Dial {code} to stop that too.",
        "fwd.check" to "Not sure what is on? Dial {code}. Your phone shows where calls are going.",
        "fwd.verify_off" to "Then ring your number from another phone. Your own phone or voicemail should answer, not Muse.",
        "fwd.menu_only" to "{carrier} sets forwarding in your phone's settings, not with a code: Settings › Phone › Call forwarding. To stop it, choose Deactivate all.",
        "fwd.voip" to "Office phone systems (RingCentral, Vonage, Telus Business Connect, Ooma) set forwarding in their app or web portal. Turn it off in the same place.",
        "fwd.unavailable" to "{carrier} does not offer call forwarding. Give customers your CallDesk number instead.",
        "fwd.landline_missed" to "On a landline, {code} forwards every call. For only the calls you miss, ask your phone company for call forward busy and no answer.",
        "fwd.vm_block" to "On Rogers, Fido and Fizz, forwarding only the calls you miss works once voicemail is off your plan. Ask them to remove it, or choose Every call.",
        "fwd.vm_general" to "Voicemail on your phone can take a missed call before Muse gets it. If your test call goes to voicemail, ask your carrier to turn voicemail off, or choose Every call.",
        "fwd.dial" to "Dial it for me",
        "fwd.copy" to "Copy code",
        "fwd.copied" to "Copied",
        "fwd.new_note" to "Her number is made when your trial starts. We'll email it to you.",
        "fwd.continue" to "Continue",

        // Verify + trial
        "q.mobile" to "Your mobile number — I'll text you a 6-digit code to confirm it. Your lead alerts go there too.",
        "ph.mobile" to "Your mobile number",
        "err.mobile_bad" to "That does not look like a Canadian or US mobile number.",
        "w.code" to "Texting your code…",
        "q.code" to "Type the 6-digit code I just texted you.",
        "ph.code" to "6-digit code",
        "err.code_bad" to "That code doesn't match. Check the text and try again.",
        "code.net" to "I couldn't check that code just now. Check your connection and try again.",
        "code.off" to "Text codes aren't switched on yet, so I can't start the trial from here. Finish on calldesk.example — we've emailed you the link — or carry on and set her up now.",
        "c.newcode" to "Send a new code",
        "c.other_mobile" to "Use another number",
        "c.without" to "Carry on without the trial",
        "c.login_now" to "Log in to that account",
        "w.trial" to "Starting your trial…",
        "trial.on" to "Your 7-day trial is on — no card. {min} call minutes are included.",
        "trial.err" to "I couldn't start your trial just now. Try again in a moment.",
        "refused.h" to "This business already had a free trial",
        "refused.mobile_h" to "This mobile number already had a free trial",
        "refused.cust_h" to "This business is already on CallDesk",
        "refused.p" to "Each business gets one 7-day trial. If it's yours, log in to pick up where you left off, or write to info@calldesk.example and we'll sort it out.",

        // Number
        "w.number" to "Setting up your number…",
        "num.h" to "Your CallDesk number is ready.",
        "num.tag" to "Being set up",
        "num.tag_live" to "Your trial number",
        "num.lbl" to "Your number",
        "num.slot" to "Your new number appears here",
        "num.area" to "From the {ac} area code, the same as your business phone.",
        "num.area_none" to "From your business phone's area code.",
        "num.note" to "Your number isn't assigned yet. We'll email you the moment it's ready.",
        "num.note_live" to "Yours for the 7-day trial. Pick a plan any time to keep it.",
        "num.wait" to "Your number is on its way — I'll text you when it's ready.",
        "num.err" to "I couldn't set up your number just now. Try again in a moment.",
        "num.next" to "Next, a few quick questions: your hours, services, the questions every business like yours gets, the languages I answer in, and my name. One tap each.",

        // Starter script + typed questions
        "starter.h" to "Here's the starter script for {type} — it's what I follow until you approve your own at the end.",
        "starter.h_any" to "Here's the starter script for your business — it's what I follow until you approve your own at the end.",
        "starter.lbl" to "Starter script",
        "c.add" to "Add something",
        "ph.add" to "Anything to add? Say it your way",
        "starter.added" to "Added — it goes into your script at the end. Anything else?",
        "tq.intro" to "A few questions every {type} business gets on day one. The ones marked needed I can't answer without you.",
        "tq.intro_any" to "A few questions every business gets on day one. The ones marked needed I can't answer without you.",
        "tq.needed" to "needed",

        // Plans
        "plan.title" to "Pick a plan",
        "plan.sub" to "Your trial is on — {days} days left. Pick now, or later from Account.",
        "plan.sub_ended" to "Your trial has ended. Pick a plan to keep her answering.",
        "plan.sub_off" to "Pick the plan she starts on after your 7-day trial.",
        "plan.monthly" to "Monthly",
        "plan.annual" to "Annual · 20% off",
        "plan.per_mo" to "/mo",
        "plan.per_yr" to "{a}/yr, billed yearly",
        "plan.calls" to "{n} calls a month",
        "plan.popular" to "Most popular",
        "plan.choose" to "Choose {plan}",
        "plan.later" to "Decide later",
        "plan.every_h" to "In every plan",
        "plan.adds_h" to "{plan} adds",
        "plan.pkg_h" to "Your trial has Pro features",
        "plan.pkg_sub" to "With a paid plan you also get:",
        "plan.pkg_plan" to "{feature} — {plan} and up",
        "plan.pkg_paid" to "{feature} — any paid plan",
        "plan.tax" to "CAD, before tax. No contract — cancel any time.",
        "plan.overage" to "Calls up to 10 minutes count as one; past your allowance, \${rate}/min.",
        "plan.busy" to "Opening secure checkout…",
        "plan.opened" to "Finish on the secure page in your browser, then come back here.",
        "plan.err" to "Checkout didn't open just now. Try again in a moment.",
        "plan.done" to "You're on {plan}. Thank you!",
        "plan.continue" to "Continue",

        // Trial banner
        "tb.free" to "Free trial · no card",
        "tb.days" to "{n} days left",
        "tb.day" to "1 day left",
        "tb.minutes" to "{used} of {limit} call minutes used",
        "tb.ended_h" to "Your trial has ended — pick a plan to keep her answering.",
        "tb.ended_p" to "Until then she takes messages only: the caller's name, number and reason.",
        "tb.pick" to "Pick a plan",
        "tb.number_wait" to "Her number is on its way — we'll text you when it's ready.",

        // Done
        "done.h" to "Muse is answering.",
        "done.p" to "Your 7-day trial is on — no card. {min} call minutes are included. Pick a plan any time from Account.",
        "done.h_saved" to "Your setup is saved.",
        "done.p_saved" to "Start your trial on calldesk.example — we've emailed you the link.",
        "done.manage" to "Manage your plan at calldesk.example",
        "done.go" to "Go to my account",
    )

    /**
     * Consulted only when the language is French and the config supplies no copy. A key left out
     * here therefore shows the English text instead of failing, and it appears in missingFrench.
     * The placeholder names must match the English ones, because t replaces placeholders by name
     * and not by position. That is why plan.overage can put {rate} before its escaped dollar sign,
     * giving "0,25 $/min" for a rate of "0,25". A key present here but absent from the English map
     * still resolves for French, but keys() does not list it and missingFrench does not check it.
     */
    private val FR = mapOf(
        // Welcome
        "welcome.title" to "Votre téléphone, répondu. Chaque fois.",
        "welcome.body" to "Muse répond aux appels de votre entreprise, prend les rendez-vous et vous texte chaque client potentiel — en français, en anglais et plus.",
        "welcome.create" to "Créer un compte",
        "welcome.login" to "Se connecter",
        "welcome.foot" to "Configuration en quelques minutes.",

        // Create an account
        "acc.title" to "Créez votre compte",
        "acc.sub" to "Un seul compte pour l'application et calldesk.example.",
        "acc.name" to "Votre nom",
        "acc.email" to "Courriel",
        "acc.pass" to "Mot de passe",
        "acc.pass2" to "Confirmer le mot de passe",
        "acc.email_ph" to "nom@votreentreprise.com",
        "acc.pass_ph" to "Au moins 8 caractères",
        "acc.terms" to "J'accepte les Conditions d'utilisation et la Politique de confidentialité.",
        "acc.terms_link" to "Lire les Conditions et la Politique de confidentialité",
        "acc.sms" to "Envoyez-moi des textos au sujet de mon compte et des mises à jour du service.",
        "acc.sms_dim" to "Facultatif. Répondez STOP à tout moment pour ne plus en recevoir.",
        "acc.go" to "Créer le compte",
        "acc.busy" to "Un instant…",
        "acc.have" to "Vous avez déjà un compte? Se connecter",
        "err.fullname" to "Veuillez indiquer votre nom.",
        "err.email" to "Cela ne ressemble pas à une adresse courriel.",
        "err.pw_len" to "Le mot de passe doit contenir au moins 8 caractères.",
        "err.pw_match" to "Les deux mots de passe ne correspondent pas.",
        "err.terms" to "Veuillez accepter les Conditions d'utilisation et la Politique de confidentialité pour continuer.",
        "confirm.h" to "Vérifiez vos courriels",
        "confirm.p" to "J'ai envoyé un lien à {email}. Ouvrez-le pour confirmer votre adresse, puis connectez-vous ici — Muse reprend la configuration là où vous en êtes.",
        "confirm.login" to "C'est confirmé — me connecter",

        // Chat
        "top.title" to "Configuration avec Muse",
        "top.progress" to "Sa configuration {n}/8",
        "send" to "Envoyer",
        "your_answer" to "Votre réponse",
        "typing" to "Muse écrit",
        "hi" to "Bonjour, je suis Muse. Je configure votre réceptionniste avec vous, ici même — touchez une réponse ou tapez la vôtre. Tout s'enregistre au fur et à mesure.",
        // Business name
        "q.name" to "Comment s'appelle votre entreprise?",
        "ph.name" to "Le nom de votre entreprise",
        // Business type
        "q.type" to "Quel genre d'entreprise est-ce?",
        "ph.type" to "Tapez-le, p. ex. plomberie",
        "c.other" to "Autre chose",
        // Phone
        "q.phone" to "Quel numéro vos clients composent-ils?",
        "ph.phone" to "Le téléphone de votre entreprise",
        "err.phone" to "Il nous faut votre numéro de téléphone — c'est ainsi que nous savons de quel indicatif régional doit venir son numéro.",
        "err.phone_bad" to "Cela ne ressemble pas à un numéro canadien ou américain. Nous y lisons votre indicatif régional, il doit donc être composable.",
        // Website
        "q.web" to "Avez-vous un site Web? Je peux le lire pour vos services et vos prix.",
        "ph.web" to "votreentreprise.ca",
        "c.noweb" to "Je n'en ai pas",
        "err.web" to "Cela ne ressemble pas à une adresse Web. Tapez-la comme votreentreprise.ca, ou touchez « Je n'en ai pas ».",
        "w.read" to "Je lis votre site…",
        "read.ok" to "C'est fait. J'ai trouvé vos services et vos prix, et je les passerai en revue avec vous.",
        "read.nothing" to "J'ai atteint le site, mais rien d'utilisable. Nous entrerons les services ensemble.",
        "read.failed" to "Je n'ai pas pu le lire. Nous entrerons les services ensemble.",
        // Declaration
        "q.decl" to "Une chose avant d'enregistrer votre entreprise. Veuillez confirmer ceci :",
        "decl" to "Je suis propriétaire ou gestionnaire de cette entreprise, les renseignements ci-dessus sont exacts, et je suis autorisé(e) à transférer ses appels vers CallDesk.",
        "decl.go" to "Je confirme",
        "decl.said" to "Confirmé",
        "saving" to "Enregistrement…",
        "saved" to "Enregistré",
        "save.err" to "Je n'ai pas pu l'enregistrer : {why}",
        "c.retry" to "Réessayer",
        // Hours
        "q.hours" to "Quand doit-elle dire aux clients que vous êtes ouvert? Elle répond quand même à chaque appel, jour et nuit.",
        "c.h_week" to "Lun–ven 8 h–18 h",
        "c.h_wkend" to "Les fins de semaine aussi",
        "c.h_24" to "Ouvert 24/7",
        "ph.hours" to "Ou tapez vos heures, p. ex. lun–sam 9 h–17 h",
        // Services
        "q.services" to "Qu'offrez-vous? Nommez vos principaux services, avec les prix seulement si vous voulez qu'elle les dise.",
        "q.services_read" to "J'ai lu votre site et trouvé ceci. Elle ne dit que ce qui est sur cette liste :",
        "c.looks_right" to "C'est exact",
        "ph.services" to "Tapez vos services (et vos prix)",
        // Area
        "q.area" to "Où travaillez-vous? Nommez votre ville ou la région que vous desservez.",
        "ph.area" to "Votre ville ou région",
        "c.skip" to "Passer",
        // CDCP
        "q.cdcp" to "Les clients des cliniques dentaires demandent toujours au sujet du RCSD. Une touche chacune :",
        // Languages
        "q.lang" to "Dans quelles langues doit-elle répondre? L'anglais est toujours actif. Touchez toutes celles qui s'appliquent.",
        "c.done" to "Terminé",
        "c.english_only" to "Anglais seulement",
        // Agent name
        "q.agent" to "Comment voulez-vous nommer votre réceptionniste? Les clients entendent ce nom quand elle répond.",
        "c.muse" to "Garder « Muse »",
        "c.keep_name" to "Garder « {name} »",
        "ph.agent" to "Tapez un nom",
        "err.agent" to "Un prénom, 30 lettres au plus.",
        "agent.ok" to "Elle s'appelle {name} — c'est le nom dans son accueil et son texte.",
        // Prohibitions
        "q.never" to "Dernière question : y a-t-il quelque chose qu'elle ne doit jamais promettre? Elle dira qu'elle vérifie avec vous.",
        "c.nothing_off" to "Rien d'interdit",
        // Script + the feedback row
        "w.script" to "J'écris son texte… environ 20 secondes.",
        "script.h" to "J'ai écrit son texte à partir de vos réponses. Une ébauche — sur aucune ligne pour l'instant :",
        "c.approve" to "Approuver le texte",
        "c.friendlier" to "Plus chaleureux",
        "c.shorter" to "Plus court",
        "c.formal" to "Plus formel",
        "ph.change" to "Ou dites-moi quoi changer",
        "ph.own" to "Ou dites-le à votre façon",
        "script.ok" to "Approuvé. C'est ce que les clients entendront.",
        "script.skip" to "Pas de problème — le texte peut être écrit plus tard dans Configuration.",
        "c.later" to "Plus tard",
        "chat.done" to "C'est tout. Vérifions l'ensemble.",

        // Review
        "c.review" to "Revoir sa configuration",
        "rev.title" to "Voici votre réceptionniste.",
        "rev.sub" to "Touchez une ligne pour la modifier.",
        "rev.business" to "Entreprise",
        "rev.type" to "Type d'entreprise",
        "rev.phone" to "Téléphone que vos clients composent",
        "rev.website" to "Site Web",
        "rev.hours" to "Heures",
        "rev.tz" to "Fuseau horaire",
        "rev.services" to "Services",
        "rev.answers" to "Réponses qu'elle donne",
        "rev.languages" to "Langues",
        "rev.agent" to "Son nom",
        "rev.script" to "Texte",
        "rev.script_ok" to "Approuvé",
        "rev.script_none" to "Pas encore écrit",
        "rev.none" to "Non défini",
        "rev.answers_n" to "{n} réponses",
        "rev.continue" to "C'est bon — continuer",
        "rev.save" to "Enregistrer",
        "rev.cancel" to "Annuler",

        // Forwarding
        "fwd.title" to "Votre ligne",
        "fwd.q" to "Comment les clients la joindront-ils?",
        "fwd.keep" to "Garder mon numéro",
        "fwd.rec" to "Recommandé",
        "fwd.keep_d" to "Les appels au numéro que vous annoncez déjà lui sont transférés. Rien à réimprimer.",
        "fwd.missed" to "Seulement les appels manqués",
        "fwd.all" to "Tous les appels",
        "fwd.missed_d" to "Votre téléphone sonne d'abord; elle prend ceux que vous manquez.",
        "fwd.all_d" to "Chaque appel va directement à elle.",
        "fwd.new" to "Obtenir un nouveau numéro",
        "fwd.new_d" to "Un numéro local de votre indicatif régional. Mettez-le sur votre site, votre fiche Google et votre camion une fois actif.",
        "fwd.carrier_q" to "Qui est votre fournisseur de téléphonie?",
        "fwd.dial_h" to "Composez ceci depuis le téléphone de votre entreprise",
        "fwd.her_number" to "son numéro",
        "fwd.no_number" to "Son numéro est créé au début de votre essai. Composez alors ce code avec son numéro là où il est écrit « son numéro » — il est aussi dans votre écran Configuration.",
        "fwd.off_h" to "L'arrêter ou le changer plus tard",
        "fwd.off_this" to "Pour l'arrêter, composez {code} depuis le même téléphone.",
        "fwd.off_other" to "Vous aviez configuré l'autre mode avant? Composez {code} pour l'arrêter aussi.",
        "fwd.check" to "Vous ne savez pas ce qui est actif? Composez {code}. Votre téléphone indique où vont les appels.",
        "fwd.verify_off" to "Appelez ensuite votre numéro depuis un autre téléphone. Votre téléphone ou votre messagerie doit répondre, pas Muse.",
        "fwd.menu_only" to "{carrier} règle le transfert dans les paramètres du téléphone, pas avec un code : Paramètres › Téléphone › Transfert d'appel. Pour l'arrêter, choisissez Tout désactiver.",
        "fwd.voip" to "Les systèmes téléphoniques de bureau (RingCentral, Vonage, Telus Affaires Connecte, Ooma) règlent le transfert dans leur application ou leur portail Web. Arrêtez-le au même endroit.",
        "fwd.unavailable" to "{carrier} n'offre pas le transfert d'appel. Donnez plutôt votre numéro CallDesk à vos clients.",
        "fwd.landline_missed" to "Sur une ligne fixe, {code} transfère tous les appels. Pour seulement les appels manqués, demandez à votre fournisseur le renvoi sur occupation et sur non-réponse.",
        "fwd.vm_block" to "Chez Rogers, Fido et Fizz, le transfert des seuls appels manqués fonctionne une fois la messagerie vocale retirée de votre forfait. Demandez-leur de la retirer, ou choisissez Tous les appels.",
        "fwd.vm_general" to "La messagerie vocale de votre téléphone peut prendre un appel manqué avant Muse. Si votre appel d'essai tombe sur la messagerie, demandez à votre fournisseur de la désactiver, ou choisissez Tous les appels.",
        "fwd.dial" to "Le composer pour moi",
        "fwd.copy" to "Copier le code",
        "fwd.copied" to "Copié",
        "fwd.new_note" to "Son numéro est créé au début de votre essai. Nous vous l'enverrons par courriel.",
        "fwd.continue" to "Continuer",

        // Verify + trial
        "q.mobile" to "Votre numéro de cellulaire — je vous texte un code à 6 chiffres pour le confirmer. Vos alertes de clients y vont aussi.",
        "ph.mobile" to "Votre numéro de cellulaire",
        "err.mobile_bad" to "Ce numéro ne ressemble pas à un cellulaire canadien ou américain.",
        "w.code" to "J'envoie votre code…",
        "q.code" to "Tapez le code à 6 chiffres que je viens de vous texter.",
        "ph.code" to "Code à 6 chiffres",
        "err.code_bad" to "Ce code ne correspond pas. Vérifiez le texto et réessayez.",
        "code.net" to "Je n'ai pas pu vérifier ce code. Vérifiez votre connexion et réessayez.",
        "code.off" to "Les codes par texto ne sont pas encore activés, je ne peux donc pas commencer l'essai d'ici. Terminez sur calldesk.example — le lien est dans votre courriel — ou continuez et configurez-la maintenant.",
        "c.newcode" to "Envoyer un nouveau code",
        "c.other_mobile" to "Utiliser un autre numéro",
        "c.without" to "Continuer sans l'essai",
        "c.login_now" to "Me connecter à ce compte",
        "w.trial" to "Je démarre votre essai…",
        "trial.on" to "Votre essai de 7 jours est en cours — sans carte. {min} minutes d'appels sont incluses.",
        "trial.err" to "Je n'ai pas pu commencer votre essai. Réessayez dans un instant.",
        "refused.h" to "Cette entreprise a déjà eu un essai gratuit",
        "refused.mobile_h" to "Ce cellulaire a déjà servi pour un essai gratuit",
        "refused.cust_h" to "Cette entreprise est déjà sur CallDesk",
        "refused.p" to "Chaque entreprise a droit à un essai de 7 jours. Si c'est la vôtre, connectez-vous pour reprendre où vous étiez, ou écrivez à info@calldesk.example et nous réglerons ça.",

        // Number
        "w.number" to "Je configure votre numéro…",
        "num.h" to "Votre numéro CallDesk est prêt.",
        "num.tag" to "En cours de configuration",
        "num.tag_live" to "Votre numéro d'essai",
        "num.lbl" to "Votre numéro",
        "num.slot" to "Votre nouveau numéro apparaîtra ici",
        "num.area" to "De l'indicatif {ac}, le même que le téléphone de votre entreprise.",
        "num.area_none" to "De l'indicatif régional du téléphone de votre entreprise.",
        "num.note" to "Votre numéro n'est pas encore attribué. Nous vous l'enverrons par courriel dès qu'il sera prêt.",
        "num.note_live" to "À vous pour l'essai de 7 jours. Choisissez un forfait quand vous voulez pour le garder.",
        "num.wait" to "Votre numéro s'en vient — je vous texterai quand il sera prêt.",
        "num.err" to "Je n'ai pas pu configurer votre numéro. Réessayez dans un instant.",
        "num.next" to "Ensuite, quelques questions rapides : vos heures, vos services, les questions que reçoit chaque entreprise comme la vôtre, les langues dans lesquelles je réponds, et mon nom. Une touche chacune.",

        // Starter script + typed questions
        "starter.h" to "Voici le texte de départ pour {type} — c'est ce que je suis jusqu'à ce que vous approuviez le vôtre à la fin.",
        "starter.h_any" to "Voici le texte de départ pour votre entreprise — c'est ce que je suis jusqu'à ce que vous approuviez le vôtre à la fin.",
        "starter.lbl" to "Texte de départ",
        "c.add" to "Ajouter quelque chose",
        "ph.add" to "Quelque chose à ajouter? Dites-le à votre façon",
        "starter.added" to "Ajouté — ça ira dans votre texte à la fin. Autre chose?",
        "tq.intro" to "Quelques questions que reçoit chaque entreprise de type {type} dès le premier jour. Celles marquées « requis », je ne peux pas y répondre sans vous.",
        "tq.intro_any" to "Quelques questions que reçoit chaque entreprise dès le premier jour. Celles marquées « requis », je ne peux pas y répondre sans vous.",
        "tq.needed" to "requis",

        // Plans
        "plan.title" to "Choisissez un forfait",
        "plan.sub" to "Votre essai est en cours — {days} jours restants. Choisissez maintenant, ou plus tard dans Compte.",
        "plan.sub_ended" to "Votre essai est terminé. Choisissez un forfait pour qu'elle continue de répondre.",
        "plan.sub_off" to "Choisissez le forfait qu'elle aura après votre essai de 7 jours.",
        "plan.monthly" to "Mensuel",
        "plan.annual" to "Annuel · 20 % de rabais",
        "plan.per_mo" to "/mois",
        "plan.per_yr" to "{a}/an, facturé annuellement",
        "plan.calls" to "{n} appels par mois",
        "plan.popular" to "Le plus populaire",
        "plan.choose" to "Choisir {plan}",
        "plan.later" to "Décider plus tard",
        "plan.every_h" to "Dans chaque forfait",
        "plan.adds_h" to "{plan} ajoute",
        "plan.pkg_h" to "Votre essai a les fonctions Pro",
        "plan.pkg_sub" to "Avec un forfait payant, vous avez aussi :",
        "plan.pkg_plan" to "{feature} — {plan} et plus",
        "plan.pkg_paid" to "{feature} — tout forfait payant",
        "plan.tax" to "CAD, avant taxes. Sans contrat — annulez quand vous voulez.",
        "plan.overage" to "Un appel de 10 minutes ou moins compte pour un; au-delà de votre forfait, {rate} \$/min.",
        "plan.busy" to "Ouverture du paiement sécurisé…",
        "plan.opened" to "Terminez sur la page sécurisée dans votre navigateur, puis revenez ici.",
        "plan.err" to "Le paiement ne s'est pas ouvert. Réessayez dans un instant.",
        "plan.done" to "Vous êtes sur {plan}. Merci!",
        "plan.continue" to "Continuer",

        // Trial banner
        "tb.free" to "Essai gratuit · sans carte",
        "tb.days" to "{n} jours restants",
        "tb.day" to "1 jour restant",
        "tb.minutes" to "{used} de {limit} minutes d'appels utilisées",
        "tb.ended_h" to "Votre essai est terminé — choisissez un forfait pour qu'elle continue de répondre.",
        "tb.ended_p" to "D'ici là, elle prend seulement des messages : le nom, le numéro et la raison de l'appel.",
        "tb.pick" to "Choisir un forfait",
        "tb.number_wait" to "Son numéro s'en vient — nous vous texterons quand il sera prêt.",

        // Done
        "done.h" to "Muse répond.",
        "done.p" to "Votre essai de 7 jours est en cours — sans carte. {min} minutes d'appels sont incluses. Choisissez un forfait quand vous voulez dans Compte.",
        "done.h_saved" to "Votre configuration est enregistrée.",
        "done.p_saved" to "Commencez votre essai sur calldesk.example — nous vous avons envoyé le lien par courriel.",
        "done.manage" to "Gérez votre forfait sur calldesk.example",
        "done.go" to "Aller à mon compte",
    )

    /**
     * Looks [key] up in the current app config's copy for [lang]; failing that, in the
     * built-in French (only when [lang] is French), then English text, else returns the
     * key itself. Each `{name}` placeholder is then replaced from [vars].
     */
    fun t(lang: Lang, key: String, vars: Map<String, String> = emptyMap()): String {
        // Each step of the elvis chain runs only when the step before it yields null, so config
        // copy overrides the built-in text for any key it supplies. Non-French languages skip the
        // French map entirely and drop straight to English. Example: t(Lang.FR, "tb.day") with no
        // config entry returns "1 jour restant". The same call with another language returns "1
        // day left". With an unknown key such as "tb.week", every lookup misses and the result is
        // the literal "tb.week", so a mistyped key shows up on screen instead of throwing. Because
        // the config is read on each call, the config current at call time decides the copy.
        val s = AppConfigHolder.current.copyFor(lang, key)
            ?: (if (lang == Lang.FR) FR[key] else null)
            ?: EN[key]
            ?: key
        // Kept as a separate variable so the chosen text can be rewritten once per placeholder
        // without changing the looked-up value. When vars is empty, the loop does nothing and the
        // text comes back exactly as found, even when that text is the bare key.
        var out = s
        // The "{$k}" template wraps the key in literal braces, so the key "used" matches the text
        // "{used}". String.replace swaps every occurrence, not just the first. Example: tb.minutes
        // with used=12 and limit=300 becomes "12 of 300 call minutes used". Pairs are applied in
        // the iteration order of vars, to the text as rewritten so far, so a value inserted by an
        // earlier pair is searched by later pairs. A placeholder with no matching entry stays in
        // the text as written, braces included. An entry whose placeholder is not in the text
        // changes nothing.
        for ((k, v) in vars) out = out.replace("{$k}", v)
        // The result is never null. At worst it is the key itself, after any placeholder
        // replacement.
        return out
    }

    /**
     * Checks only the built-in French map. A key whose French text comes solely from the app
     * config is still listed here. The list follows the insertion order of the English map, so
     * gaps appear in screen-group order. An empty list means every English key has a built-in
     * French entry. Keys that exist only in French are never reported.
     */
    fun missingFrench(): List<String> = EN.keys.filterNot { it in FR }

    /**
     * Returns the English map's keys as a read-only set, in insertion order. This is the reference
     * catalogue: keys that exist only in the French map or only in config copy are not part of it.
     * Adding an entry to the English map is enough to add it here.
     */
    fun keys(): Set<String> = EN.keys
}
