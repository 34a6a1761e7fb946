/*
 * Draws the first-launch explanation screen: a scrolling page of headed paragraphs, then two
 * full-width buttons. The screen holds no state of its own beyond its scroll position. It also
 * never navigates by itself; each button only invokes the callback the caller passed in, so the
 * caller decides what import or skip leads to.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * First-launch screen: what Scrollit is, what it does and doesn't do with your
 * data, and offering one optional sign-in to read your own subscriptions.
 */
@Composable
fun WelcomeScreen(
    onImport: () -> Unit,
    onSkip: () -> Unit,
) {
    // Modifier order matters here. The background comes before the status-bar and navigation-bar
    // insets, so its colour fills behind the system bars. The insets come before verticalScroll,
    // so scrolled text stays between the bars. The padding comes after the scroll, so it belongs
    // to the scrolling content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cap the content width so the paragraphs don't run edge-to-edge on
        // wide screens.
        Column(
            modifier = Modifier.widthIn(max = 480.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Headings use the theme's default text colour, while every paragraph below uses
            // onSurfaceVariant, so headings stand out against the body text.
            Text(
                text = "Scrollit",
                style = MaterialTheme.typography.headlineSmall,
            )
            // Spacing follows one pattern throughout: 10dp between paragraphs of the same group,
            // 6dp under a heading, and 26dp before a new heading.
            Spacer(Modifier.height(10.dp))
            // A one-line description of the reader sits directly under the app name, ahead of any
            // section heading.
            Text(
                text = "A Reddit reader. One post at a time, comments underneath, swipe for the next.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // The first section collects the paragraphs about where data goes: local storage,
            // offline downloads, outside fetches, votes and the in-app browser.
            Spacer(Modifier.height(26.dp))
            Text(
                text = "Nothing about you comes to us",
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "There is no Scrollit account and no server of ours — there is nothing to sign " +
                    "up for and nowhere for your reading to go. No analytics, no crash reporting, no " +
                    "adverts. Your settings, your subreddits and what you have already read are kept on " +
                    "the device and left out of Android's cloud backup.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            // The 500 MB figure is literal text in this string, not read from any setting, so it
            // has to be edited by hand if the shown amount should change.
            Text(
                text = "Offline reading is on to start with: while the app is on screen it downloads " +
                    "posts ahead of you that you have not opened yet, with their comments and pictures, " +
                    "up to the space you set (500 MB at first). They stay in the app's own storage, left out " +
                    "of backup. Turn it off or delete them in Settings.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            // This paragraph qualifies the previous section heading by naming the outside services
            // the app does contact.
            Text(
                text = "It does fetch from Reddit, the same as a browser would — the posts it downloads " +
                    "ahead included — and from YouTube if you play a YouTube video.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            // This paragraph tells the user that pressing a vote arrow only records the vote
            // locally.
            Text(
                text = "Votes work the same way: press an arrow and it is remembered here, never cast " +
                    "on Reddit — even with signed-in reading on, Scrollit only reads.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            // The browser behaviour is described in two cases, newer and older WebView, and this
            // text does not check which one the device has.
            Text(
                text = "On phones with a recent Android System WebView, the in-app browser has cookies of " +
                    "its own, separate from the reader's: a site you sign in to there stays signed in on this " +
                    "phone, and a Reddit sign-in there never reaches the reader. On older phones the browser " +
                    "clears its cookies every time it closes.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // The larger 26dp gap before this heading starts the second section, which explains
            // the optional sign-in that onImport leads to.
            Spacer(Modifier.height(26.dp))
            Text(
                text = "Reading your own subreddits",
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(6.dp))
            // This text describes the sign-in flow only; the flow itself runs wherever onImport
            // takes the user.
            Text(
                text = "Reddit will not tell an app what you subscribe to unless you are signed in, so " +
                    "there is one optional step: sign in on Reddit's own page, once, and Scrollit copies " +
                    "the list of subreddit names. Your password never touches this app, the session is " +
                    "thrown away immediately afterwards, and nothing that could act as your account is kept.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Scrollit reads Reddit signed out unless you turn on signed-in reading in " +
                    "Settings (newer phones only), which reads as your account so it can show what " +
                    "Reddit keeps for accounts, such as over-18 posts.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            // The last paragraph tells the user they can skip, which matches the secondary button
            // below it.
            Text(
                text = "Skip it and everything else still works — pick any subreddit by name, or read " +
                    "r/popular.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // A 22dp gap separates the buttons from the text.
            Spacer(Modifier.height(22.dp))
            // fillMaxWidth fills the inner column, so on wide screens the button is at most 480dp
            // wide, matching the paragraphs. onImport is passed as the click handler unchanged.
            Button(
                onClick = onImport,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Import your subreddits") },
            )
            // A TextButton gives skipping less visual weight than importing. The 4dp top padding
            // keeps it from touching the primary button, and onSkip is passed through unchanged.
            TextButton(
                onClick = onSkip,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                content = { Text("Just show me r/popular") },
            )
        }
    }
}
