package org.evnovex.jaf.swtjface.widgets.entitiesGrid.column;

import org.apache.commons.lang.StringUtils;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.swtjface.binding.ValueConverter;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGridTable;

/**
 * Column showing a boolean property as a check mark. With a format pattern that resolves to
 * resource texts, the texts are shown instead.
 */
public class CheckBoxEntitiesGridColumn extends BindableEntitiesGridColumn {

	private static final String CHECK_MARK = "\u2714";

	public CheckBoxEntitiesGridColumn(EntitiesGridTable<?, ?> parent, int style) {
		super(parent, style);
	}

	@Override
	public String getColumnText(Object entity, int rowIndex) {
		Object value = getValue(entity);
		// Only a non-null value with a pattern is formatted. Otherwise, or when the text stays an
		// unresolved reference, the check mark rule applies.
		if (value != null && !StringUtils.isEmpty(getFormatPattern())) {
			String text = ValueConverter.format(value, getFormatPattern());
			// A pattern naming a missing resource leaves its reference unresolved.
			if (!text.startsWith(StringResources.REFERENCE_PREFIX)) {
				return text;
			}
		}
		// Only Boolean.TRUE gets the mark; null and any other value show empty.
		return Boolean.TRUE.equals(value) ? CHECK_MARK : "";
	}
}
