/*
 * Shared full-screen states for loading, errors, empty results and pull-to-refresh, each filling
 * the space it is given. ErrorState builds on EmptyState by passing a retry button as its action.
 * Test tags mark the spinner, the error layout and the retry button.
 */
package net.zenmelor.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().testTag("loading"), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * The caller's message becomes the body under a fixed title, and the button calls retry directly.
 */
@Composable
fun ErrorState(message: String, retry: () -> Unit, modifier: Modifier = Modifier) {
    EmptyState(title = "Something went wrong", body = message, modifier = modifier.testTag("error_state")) {
        Button(onClick = retry, modifier = Modifier.testTag("retry")) { Text("Try again") }
    }
}

/** A centred title and body, with an optional action below them. */
@Composable
fun EmptyState(title: String, body: String, modifier: Modifier = Modifier, action: @Composable () -> Unit = {}) {
    // Title, body and action are centred vertically as one group with 12dp between them, and 32dp
    // of padding keeps the text off the edges.
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(body, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // The default action is an empty lambda, so nothing is drawn below the body.
        action()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshableBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Passes refreshing and onRefresh straight through: the indicator shows while refreshing is
    // true, and a pull calls onRefresh.
    PullToRefreshBox(refreshing, onRefresh, modifier.fillMaxSize(), content = content)
}
