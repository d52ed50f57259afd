/*
 * Holds the web address for the sign-up page and the account page.
 */
package com.torvolin.family

enum class AccountPage(val url: String) {
    REGISTER("https://dns.acme.example/signup"), PLANS("https://dns.acme.example/account")
}
