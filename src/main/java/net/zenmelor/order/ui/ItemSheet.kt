/*
 * Builds a modal bottom sheet where one menu item is configured before it goes to the cart, with
 * option choices, a note and a quantity. ItemSheet holds the selection as one flat list of option
 * ids across all groups, alongside the quantity and the note. On every recomposition it derives
 * the unit price and the groups still below their minimum from that state. GroupSection draws one
 * group and reports each change by handing a whole new list back through onChange, which ItemSheet
 * stores. The add button calls onAdd with the ids, quantity and trimmed note, and it is enabled
 * only while no group is short and the item is not sold out.
 */
package net.zenmelor.order.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import net.zenmelor.core.order.MenuItem
import net.zenmelor.core.order.MenuResponse
import net.zenmelor.core.order.OptionGroup

/** List round-trip for the selection snapshot state, so config survives process death. */
private val selectionSaver = listSaver<MutableState<List<Long>>, Long>(
    save = { it.value },
    restore = { mutableStateOf(it) },
)

/** Item sheet: modifier group picker with min/max rules enforced, note, quantity, add. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemSheet(
    item: MenuItem,
    menu: MenuResponse,
    onDismiss: () -> Unit,
    onAdd: (ids: List<Long>, qty: Int, note: String?) -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Integer id lists + primitives are Bundle-safe, so config survives rotation and
    // process death while the sheet is open.
    // Keyed by item.id so that switching to a different item starts with a fresh
    // selection, quantity and note.
    var selected by rememberSaveable(item.id, saver = selectionSaver) {
        // Nothing is preselected, so every group with min above 0 starts out in missing and the
        // add button starts disabled.
        mutableStateOf(emptyList<Long>())
    }
    // Quantity starts at 1, and the footer stepper keeps it within 1..50.
    var qty by rememberSaveable(item.id) { mutableIntStateOf(1) }
    var note by rememberSaveable(item.id) { mutableStateOf("") }

    // Option ids from every group are pooled into one list so that a single lookup can price any
    // selected id.
    val allOptions = item.groups.flatMap { it.options }
    // If two options share an id, associate keeps the price of the last one.
    val optionPrice = allOptions.associate { it.id to it.price }
    // The unit price is the base price plus each selected option's price, and an id with no entry
    // adds 0. For example, base 900 with options at 150 and 0 gives 1050.
    val unit = selected.sumOf { optionPrice[it] ?: 0L } + item.price
    // A group is missing while fewer of its options are selected than its min. For example, min 1
    // with nothing picked is missing, and a group with min 0 is never missing.
    val missing = item.groups.filter { g -> g.options.count { it.id in selected } < g.min }
    val canAdd = missing.isEmpty() && !item.soldOut

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.tagsAsResourceIds().testTag("item_sheet"),
    ) {
        // The outer column stacks the scrolling body above the fixed footer row.
        Column(Modifier.fillMaxWidth()) {
            // weight(1f, fill = false) lets the scrolling body shrink to leave room for the
            // footer, without stretching it when the content is short.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The image appears only when photo is non-null and not blank.
                item.photo?.takeIf { it.isNotBlank() }?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = item.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(MaterialTheme.shapes.large),
                    )
                }
                Text(item.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(menu.money(item.price), style = MaterialTheme.typography.titleMedium)
                item.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (item.tags.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        item.tags.forEach { TagChip(tagLabel(it)) }
                    }
                }

                // Each group gets the full selection list and replaces it wholesale through the
                // callback, so picks in other groups pass through untouched.
                item.groups.forEach { group ->
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    GroupSection(menu, group, selected) { selected = it }
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                OutlinedTextField(
                    value = note,
                    onValueChange = { if (it.length <= 200) note = it },
                    label = { Text("Note") },
                    singleLine = false,
                    maxLines = 3,
                    modifier = Modifier.fillMaxWidth().testTag("item_note"),
                    supportingText = { Text("${note.length}/200") },
                )
                Spacer(Modifier.height(4.dp))
            }

            // Sticky footer: qty stepper + add CTA.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button is disabled at 1, and coerceAtLeast keeps the value from going below
                // 1 regardless.
                OutlinedIconButton(
                    onClick = { qty = (qty - 1).coerceAtLeast(1) },
                    enabled = qty > 1,
                    modifier = Modifier.testTag("qty_minus"),
                ) { Text("-") }
                Text(
                    "$qty",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.testTag("qty_value"),
                )
                // The cap of 50 mirrors the minus button: it is disabled at the limit and clamped
                // by coerceAtMost.
                OutlinedIconButton(
                    onClick = { qty = (qty + 1).coerceAtMost(50) },
                    enabled = qty < 50,
                    modifier = Modifier.testTag("qty_plus"),
                ) { Text("+") }
                Button(
                    onClick = {
                        onAdd(selected, qty, note.trim().takeIf { it.isNotEmpty() })
                    },
                    enabled = canAdd,
                    modifier = Modifier.weight(1f).testTag("add_to_cart"),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Text("Add to cart")
                    Spacer(Modifier.weight(1f))
                    // The shown total is qty times unit; with qty 3 and unit 1050 it is 3150. The
                    // Int times Long product is a Long.
                    Text(menu.money(qty * unit), fontWeight = FontWeight.SemiBold)
                }
            }
            // The hint names the groups still under their minimum, lowercased, and sits below the
            // footer only while any remain.
            if (missing.isNotEmpty()) {
                Text(
                    "Choose " + joinWithAnd(missing.map { it.name.lowercase() }) + " to continue.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                )
            }
        }
    }
}

/**
 * Draws one option group as radio rows when max is 1, otherwise as checkbox rows. ids holds this
 * group's option ids, and groupCount is how many of them are in the shared selection. Both feed
 * the rule label colour and the max limit.
 */
@Composable
private fun GroupSection(
    menu: MenuResponse,
    group: OptionGroup,
    selected: List<Long>,
    onChange: (List<Long>) -> Unit,
) {
    val ids = group.options.map { it.id }.toSet()
    val groupCount = selected.count { it in ids }
    Column(Modifier.fillMaxWidth().testTag("group_" + group.id)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(group.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Text(
                group.rule,
                style = MaterialTheme.typography.labelMedium,
                color = if (group.min > 0 && groupCount < group.min) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
        group.options.forEach { o ->
            val isSel = o.id in selected
            // Only options priced above 0 show an added amount, and others leave the price column
            // blank.
            val delta = if (o.price > 0) "+" + menu.money(o.price) else ""
            if (group.max == 1) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected = isSel, role = Role.RadioButton) {
                            // All of this group's ids are removed before the tapped one is
                            // appended. This keeps other groups' picks and leaves exactly one pick
                            // here, and tapping the current pick yields the same selection.
                            onChange(selected.filter { it !in ids } + o.id)
                        }
                        .testTag("option_" + o.id)
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null because the row's selectable handles the tap, so the radio
                    // button only shows state.
                    RadioButton(selected = isSel, onClick = null, modifier = Modifier.padding(12.dp))
                    Text(o.name, modifier = Modifier.weight(1f))
                    Text(delta, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                // "At limit" disables only unselected options, so you can always deselect.
                val disabled = !isSel && groupCount >= group.max
                Row(
                    Modifier
                        .fillMaxWidth()
                        .toggleable(value = isSel, enabled = !disabled, role = Role.Checkbox) {
                            // toggleable passes the new checked value: true appends the id, and
                            // false removes every occurrence of it.
                            onChange(if (it) selected + o.id else selected.filter { id -> id != o.id })
                        }
                        .testTag("option_" + o.id)
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // As with the radio button, the checkbox has no handler of its own and mirrors
                    // the row's enabled and checked state.
                    Checkbox(checked = isSel, onCheckedChange = null, enabled = !disabled, modifier = Modifier.padding(12.dp))
                    Text(
                        o.name,
                        modifier = Modifier.weight(1f),
                        color = if (disabled) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onSurface,
                    )
                    // The price delta is drawn in the muted colour whether the row is enabled or
                    // disabled.
                    Text(delta, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
