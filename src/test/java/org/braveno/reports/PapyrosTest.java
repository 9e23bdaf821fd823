/*
 * Tests Papyros.insertPapyrosBookmarks on a Word document built in memory. template lays out two
 * tables of bold runs and passes the document on as Base64. One test parses the returned
 * document's XML and checks that each field's text sits alone in a run between a matching
 * bookmarkStart and bookmarkEnd. The other checks that a title other than [ΣΧΕΔΙΟ] is refused.
 */
package org.braveno.reports;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.junit.jupiter.api.Test;

class PapyrosTest {

  /** Fills a cell with paragraphs, each of bold runs that '|' parts. */
  private static void fill(XWPFTableCell cell, String... paragraphs) {
    for (int i = 0; i < paragraphs.length; i++) {
      // A new cell already holds a paragraph, which get(0) relies on, so the first text goes there
      // rather than after an empty one.
      XWPFParagraph paragraph = i == 0 ? cell.getParagraphs().get(0) : cell.addParagraph();
      // Each '|' starts a new run, so "Ημερομηνία: |date" gives a label run and a separate run
      // holding just "date", which the bookmark check expects to find alone between the markers.
      for (String text : paragraphs[i].split("\\|")) {
        XWPFRun run = paragraph.createRun();
        run.setBold(true);
        run.setText(text);
      }
    }
  }

  private static String template(String title) throws IOException {
    try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      fill(document.createTable(2, 3).getRow(1).getCell(2), "Προς: |Διεύθυνση", title, "",
          "Ημερομηνία: |date", "Αρ. Πρωτ.: |number", "Ημ. Πρωτ.: |protocol date");
      fill(document.createTable(2, 2).getRow(1).getCell(1), "ΘΕΣΗ-ΑΚΡΙΒΟΥΣ-ΑΝΤΙΓΡΑΦΟΥ", "", "signer", "role");
      document.write(out);
      return Base64.getEncoder().encodeToString(out.toByteArray());
    }
  }

  @Test
  void bookmarksWrapTheTemplatesFields() throws IOException {
    String xml;
    try (XWPFDocument document = new XWPFDocument(Papyros.insertPapyrosBookmarks(template("[ΣΧΕΔΙΟ]")).getInputStream())) {
      xml = document.getDocument().xmlText();
    }
    String[][] bookmarks = {{"FLD81", "[ΣΧΕΔΙΟ]"}, {"FLD19", "date"}, {"FLD4", "number"}, {"FLD5", "protocol date"},
        {"FLD79", "ΘΕΣΗ-ΑΚΡΙΒΟΥΣ-ΑΝΤΙΓΡΑΦΟΥ"}, {"FLD59", "signer"}, {"FLD36", "role"}};
    for (String[] bookmark : bookmarks) {
      // The backreference \1 requires the bookmarkEnd to carry the same id as its bookmarkStart,
      // and the single run between them must be bold and hold exactly the field's text.
      assertTrue(Pattern.compile("<w:bookmarkStart w:name=\"" + bookmark[0] + "\" w:id=\"(\\d+)\"/><w:r><w:rPr><w:b[^>]*/></w:rPr><w:t[^>]*>"
          + Pattern.quote(bookmark[1]) + "</w:t></w:r><w:bookmarkEnd w:id=\"\\1\"/>").matcher(xml).find(), bookmark[0]);
    }
  }

  @Test
  void templateWithoutSxedioFails() {
    // Only the title differs from the template of the bookmark test.
    assertThrows(IndexOutOfBoundsException.class, () -> Papyros.insertPapyrosBookmarks(template("[ΤΕΛΙΚΟ]")));
  }
}
