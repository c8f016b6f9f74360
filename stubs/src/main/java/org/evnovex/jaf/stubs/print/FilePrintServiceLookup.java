package org.evnovex.jaf.stubs.print;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.AttributeSetUtilities;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

import org.apache.commons.io.IOUtils;

/**
 * DEVICE STAND-IN (not product code): a file "printer" for javax.print, in place of a real printer.
 * <p>
 * It is found through the standard service lookup (META-INF/services/javax.print.PrintServiceLookup)
 * and offers one print service, and only while the system property {@value #NAME_PROPERTY} names it;
 * it is then also the default printer when the platform has none. Each print job writes its document's
 * bytes, as sent (PostScript after PrintDocumentServiceImpl's pdftops step), to the file named by the
 * system property {@value #FILE_PROPERTY}, replacing what an earlier job wrote. Both settings are read
 * on every call.
 * </p>
 */
public class FilePrintServiceLookup extends PrintServiceLookup {

	/**
	 * System property naming the stand-in printer.
	 */
	public static final String NAME_PROPERTY = "jaf.printer.name";

	/**
	 * System property naming the file each print job is written to.
	 */
	public static final String FILE_PROPERTY = "jaf.printer.file";

	private static final DocFlavor[] SUPPORTED_DOC_FLAVORS = {
			DocFlavor.URL.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE, DocFlavor.BYTE_ARRAY.AUTOSENSE,
			DocFlavor.URL.POSTSCRIPT, DocFlavor.INPUT_STREAM.POSTSCRIPT, DocFlavor.BYTE_ARRAY.POSTSCRIPT };

	private static final PrintService[] NO_PRINT_SERVICES = new PrintService[0];

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		PrintService printService = getDefaultPrintService();
		if (printService == null || (flavor != null && !printService.isDocFlavorSupported(flavor))) {
			return NO_PRINT_SERVICES;
		}
		// Service attributes asked for (the printer name above all) must match this printer's own.
		if (attributes != null) {
			for (Attribute attribute : attributes.toArray()) {
				if (attribute instanceof PrintServiceAttribute
						&& !attribute.equals(printService.getAttributes().get(attribute.getCategory()))) {
					return NO_PRINT_SERVICES;
				}
			}
		}
		return new PrintService[] { printService };
	}

	@Override
	public PrintService[] getPrintServices() {
		return getPrintServices(null, null);
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		// Always empty, so lookups for services that take several documents per job never find
		// this printer.
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		String name = System.getProperty(NAME_PROPERTY);
		return name != null && name.length() != 0 ? new FilePrintService(name) : null;
	}

	/**
	 * The printer: a name and the file its jobs go to.
	 */
	private static class FilePrintService implements PrintService {

		private final String name;

		public FilePrintService(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public DocPrintJob createPrintJob() {
			return new FilePrintJob(this);
		}

		@Override
		public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
			// The printer's attributes never change, so there is nothing to report.
		}

		@Override
		public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}

		@Override
		public PrintServiceAttributeSet getAttributes() {
			PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
			attributes.add(new PrinterName(name, null));
			attributes.add(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
			return AttributeSetUtilities.unmodifiableView(attributes);
		}

		@Override
		public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
			return category.cast(getAttributes().get(category));
		}

		@Override
		public DocFlavor[] getSupportedDocFlavors() {
			return SUPPORTED_DOC_FLAVORS.clone();
		}

		@Override
		public boolean isDocFlavorSupported(DocFlavor flavor) {
			return Arrays.asList(SUPPORTED_DOC_FLAVORS).contains(flavor);
		}

		@Override
		public Class<?>[] getSupportedAttributeCategories() {
			// A real javax.print service lists the categories it supports, such as Copies. This
			// one lists none, yet print accepts any request attributes and ignores them.
			return new Class<?>[0];
		}

		@Override
		public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
			return false;
		}

		@Override
		public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
			return null;
		}

		@Override
		public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
				AttributeSet attributes) {
			return null;
		}

		@Override
		public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
			return false;
		}

		/**
		 * Request attributes (copies, media, ...) are accepted and ignored.
		 */
		@Override
		public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
			return null;
		}

		@Override
		public ServiceUIFactory getServiceUIFactory() {
			return null;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof FilePrintService && name.equals(((FilePrintService) obj).name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return "File printer '" + name + "'";
		}
	}

	/**
	 * One job: copies the document's print data to the output file.
	 */
	private static class FilePrintJob implements DocPrintJob {

		private final PrintService printService;

		public FilePrintJob(PrintService printService) {
			this.printService = printService;
		}

		@Override
		public PrintService getPrintService() {
			return printService;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			return AttributeSetUtilities.unmodifiableView(new HashPrintJobAttributeSet());
		}

		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}

		/**
		 * Printing is synchronous, so no job events are sent.
		 */
		@Override
		public void addPrintJobListener(PrintJobListener listener) {
		}

		@Override
		public void removePrintJobListener(PrintJobListener listener) {
		}

		@Override
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			if (doc == null || !printService.isDocFlavorSupported(doc.getDocFlavor())) {
				throw new PrintException("Unsupported document flavor");
			}
			String fileName = System.getProperty(FILE_PROPERTY);
			if (fileName == null || fileName.length() == 0) {
				throw new PrintException(String.format("No output file: system property '%s' is not set", FILE_PROPERTY));
			}
			try {
				Object printData = doc.getPrintData();
				InputStream inputStream = printData instanceof URL ? ((URL) printData).openStream()
						: printData instanceof byte[] ? new ByteArrayInputStream((byte[]) printData)
						: doc.getStreamForBytes();
				try {
					OutputStream outputStream = new FileOutputStream(new File(fileName));
					try {
						IOUtils.copy(inputStream, outputStream);
					} finally {
						outputStream.close();
					}
				} finally {
					inputStream.close();
				}
			} catch (IOException exception) {
				throw new PrintException(exception);
			}
		}
	}
}
