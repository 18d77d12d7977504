package com.apple.transporter.args.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.osgi.framework.Version;

/**
 * A Transporter component that modifies the command line argument passed into a Transporter tool.
 *
 */
public interface ArgumentEditor {
	
	/**
	 * Returns the name of the editor.
	 *
	 * @return the name of the editor
	 */
   @Nonnull
   String name();

	/**
	 * Returns the version of the editor.
	 * Version specifiers must adhere to the Semantic Versioning guidelines.
	 *
	 * @return the version of the editor
	 */
	@Nonnull 
   Version version();

	/**
	 * Returns the sorting priority that is used for the {@link #sort(java.util.List)} method.
	 * This priority is used when sorting a list of editors to determine run ordering.
	 * <ul>
	 *    <li>Negative priorities will be run <i>before</i> any non-negative priority</li>
	 * </ul>
	 *
	 * @return the priority used for sorting
	 */
   int sortPriority();
	
	/**
	 * The contract method for any command line argument editor. This editor should
	 * modify the following command line arguments to suit the tool that the editor
	 * is editing the arguments for
	 *
	 * @param args the input command line arguments
	 * @return the edited command line arguments
	 */
	@Nonnull 
   String[] editArgs(@Nonnull String[] args);
	
	
	/**
	 * Sorts the list of editors based on priority and name. If there are multiple versions
	 * of the same {@code ArgumentEditor} then only the editor with the biggest version is kept.
	 *
	 * @param editors the list of editors to sort
	 */
	static void sort(@Nonnull List<ArgumentEditor> editors) {
		// Sorts by name ascending, then by version descending, so for each name the highest
		// version comes first and survives the duplicate pass below.
		Comparator<ArgumentEditor> duplicateSorter = new Comparator<ArgumentEditor> () {
			
			@Override
			public int compare(ArgumentEditor o1, ArgumentEditor o2) {
				
				int nameResult = o1.name().compareTo(o2.name());
				if(nameResult != 0) {
					return nameResult;
				}
				
				// Negating reverses the version order; the result of Version.compareTo is only
				// ever -1, 0 or 1 in magnitude use here, so the negation cannot overflow.
				return -1 * o1.version().compareTo(o2.version());
			}
		};
		
		editors.sort(duplicateSorter);
		List<ArgumentEditor> editorsToRemove = new ArrayList<>();
		// Seeded with an empty string, so an editor whose name is empty is treated as a duplicate
		// and dropped, even when it is the only one.
		String lastName = "";
		for(ArgumentEditor editor : editors) {
			// Only the first editor of each run of equal names is kept; later ones are lower or
			// equal versions because of the sort above.
			if(Objects.equals(editor.name(), lastName)) {
				editorsToRemove.add(editor);
			} else {
				lastName = editor.name();
			}
		}
		// removeAll uses equals, so an editor equal to a kept one would be removed too; the list
		// must be mutable or this throws.
		editors.removeAll(editorsToRemove);
		
		// Only priority is compared, and List.sort is stable, so editors with equal priority keep
		// the name order from the first sort.
		Comparator<ArgumentEditor> priorityComparator = new Comparator<ArgumentEditor> () {

			@Override
			public int compare(ArgumentEditor o1, ArgumentEditor o2) {
				return Integer.compare(o1.sortPriority(), o2.sortPriority());
			}
		};
		
		// Ascending order puts negative priorities before any non-negative priority, as
		// sortPriority documents.
		editors.sort(priorityComparator);
	}
}
