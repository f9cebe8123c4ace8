package com.rentaro.core.edit

import java.net.IDN

/**
 * An email shape check that answers with the messages a browser's email field shows,
 * instead of a single generic complaint.
 *
 * - CR/LF are removed and surrounding whitespace is trimmed first.
 * - Both parts accept only ASCII: the local part letters, digits and [LOCAL_OK]; the domain
 *   letters, digits, '-' and '.' (after conversion of an internationalized domain to ASCII).
 * - The domain may not start or end with '.' nor contain "..", and each label must match [LABEL].
 */
object BrowserEmail {
    /** null = no complaint; non-null = the message text. Blank input gets no complaint. */
    fun message(raw: String): String? {
        // Line breaks are removed anywhere in the value, not just at the ends, so a pasted address
        // split across lines still checks as one.
        val s = raw.replace("\r", "").replace("\n", "").trim()
        if (s.isEmpty()) return null
        // Only the first '@' splits the parts. Any later '@' stays in the domain and is reported
        // there as the offending symbol.
        val at = s.indexOf('@')
        if (at < 0) return "Please include an '@' in the email address. '$s' is missing an '@'."
        val local = s.substring(0, at)
        val domain = s.substring(at + 1)
        if (local.isEmpty()) return "Please enter a part followed by '@'. '$s' is incomplete."
        if (domain.isEmpty()) return "Please enter a part following '@'. '$s' is incomplete."
        local.firstOrNull { !localOk(it) }?.let {
            return "A part followed by '@' should not contain the symbol '${symbol(local, it)}'."
        }
        // Convert an internationalized domain to its ASCII form; if that fails, check it as typed.
        val ace = runCatching { IDN.toASCII(domain, IDN.ALLOW_UNASSIGNED) }.getOrDefault(domain)
        ace.firstOrNull { !domainOk(it) }?.let {
            return "A part following '@' should not contain the symbol '${symbol(ace, it)}'."
        }
        if (ace.startsWith('.') || ace.endsWith('.') || ".." in ace) {
            // The message quotes the domain as typed, not its ASCII form.
            return "'.' is used at a wrong position in '$domain'."
        }
        // This regex catches what the character checks pass, e.g. a label starting or ending with
        // '-', or longer than 63 characters.
        return if (VALID.matches("$local@${ace}")) null else "Please enter an email address."
    }

    /**
     * isLetterOrDigit also accepts non-ASCII letters, so the range check is what limits the part
     * to ASCII.
     */
    private fun localOk(c: Char) = c < '\u0080' && (c.isLetterOrDigit() || c in LOCAL_OK)
    private fun domainOk(c: Char) = c < '\u0080' && (c.isLetterOrDigit() || c == '-' || c == '.')

    /** The offending character as text — a high surrogate is quoted together with the char after it. */
    private fun symbol(s: String, c: Char): String {
        // Quotes the first occurrence of the character.
        val i = s.indexOf(c)
        return if (c.isHighSurrogate() && i + 1 < s.length) s.substring(i, i + 2) else "$c"
    }

    // A domain label: alphanumeric at both ends, hyphens allowed inside, at most 63 chars.
    private const val LABEL = "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"
    /** Symbols allowed in the local part besides letters and digits. */
    private const val LOCAL_OK = "!#\$%&'*+/=?^_`{|}~.-"

    private val VALID = Regex(
        "^[a-z0-9$LOCAL_OK]+@$LABEL(?:\\.$LABEL)*$",
        RegexOption.IGNORE_CASE
    )
}
