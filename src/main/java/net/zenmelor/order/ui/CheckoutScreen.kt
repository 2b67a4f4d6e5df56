/*
 * Shows the checkout form for the customer's details and payment, the quote's total, and the
 * button that places the order. Details, checkout progress and the quote come from three
 * CartViewModel flows. Every edit goes through editDetails with a copy of the current
 * CustomerDetails, and field errors are read from checkout by key. ensurePayment runs with the
 * menu on entry, and quotes stay active while the screen is resumed.
 */
package net.zenmelor.order.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.zenmelor.core.order.MenuResponse
import net.zenmelor.order.CartViewModel
import net.zenmelor.order.data.CustomerDetails

/** The customer's details, the payment method and the Place order button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutScreen(menu: MenuResponse, cartVm: CartViewModel, snackbar: SnackbarHostState, onBack: () -> Unit) {
    val details by cartVm.details.collectAsStateWithLifecycle()
    val checkout by cartVm.checkout.collectAsStateWithLifecycle()
    val quote by cartVm.quote.collectAsStateWithLifecycle()
    // remember, keyed on cartVm, keeps one PlaceOrderFunction across recompositions and builds a
    // new one only for a different view model. The button uses it as its click handler.
    val placeOrder = remember(cartVm) { PlaceOrderFunction(cartVm) }
    // Runs when the screen enters composition and again whenever menu changes.
    LaunchedEffect(menu) { cartVm.ensurePayment(menu) }
    QuoteWhileResumed(cartVm)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Checkout") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") } },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                // Disabled while checkout.placing is true; for that time, the label is replaced by
                // a small spinner with "Placing order…".
                Button(
                    onClick = placeOrder,
                    enabled = !checkout.placing,
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 10.dp).testTag("place_order"),
                ) {
                    if (checkout.placing) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("  Placing order…")
                    } else {
                        Text("Place order")
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Errors are looked up by snake_case keys: the payment error is under payment_method,
            // while the details field is named payment.
            val errors = checkout.fieldErrors
            // Each field passes a lambda that copies the current details with one property
            // changed, so an edit to one field leaves the others as they are.
            Field("Name", details.name, errors["name"], "name") { v -> cartVm.editDetails { it.copy(name = v) } }
            Field("Phone", details.phone, errors["phone"], "phone", KeyboardType.Phone) { v -> cartVm.editDetails { it.copy(phone = v) } }
            Field("Email (optional)", details.email, errors["email"], "email", KeyboardType.Email) { v -> cartVm.editDetails { it.copy(email = v) } }
            Field("Notes for the restaurant (optional)", details.notes, errors["notes"], "notes") { v -> cartVm.editDetails { it.copy(notes = v) } }

            Text("Payment", style = MaterialTheme.typography.titleMedium)
            // One radio row for each method the menu offers; if the menu offers none, nothing is
            // listed.
            menu.paymentMethods.forEach { pm -> PaymentRow(pm.label, details, pm.id, cartVm) }
            errors["payment_method"]?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("payment_error")) }

            // The total appears only with a quote result. The next line shows the hint if there is
            // one, or else the general quote error.
            quote.result?.let { Amount("Total", menu.money(it.total), bold = true) }
            (quote.hint ?: quote.generalError)?.let { Text(it) }
            // An error from placing the order itself is shown last, in the error colour.
            checkout.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("checkout_error")) }
        }
    }
}

/**
 * The error both turns on error styling and becomes the supporting text. With no error,
 * supportingText is null and no supporting line is drawn.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    error: String?,
    tag: String,
    type: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

@Composable
private fun PaymentRow(label: String, details: CustomerDetails, id: String, cartVm: CartViewModel) {
    // The whole row is the click target, with radio-button semantics; selecting it stores this
    // method's id in details.payment.
    Row(
        Modifier.fillMaxWidth()
            .selectable(selected = details.payment == id, role = Role.RadioButton) { cartVm.editDetails { it.copy(payment = id) } }
            .testTag("pay_$id"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null leaves clicks to the row's selectable modifier, so the radio button only
        // displays the selection.
        RadioButton(selected = details.payment == id, onClick = null, modifier = Modifier.padding(12.dp))
        Text(label)
    }
}
