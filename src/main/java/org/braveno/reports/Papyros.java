/*
 * Decodes a Base64 Word document, wraps fixed runs in two of its tables in named bookmarks, and
 * returns the rewritten file as a data source. insertPapyrosBookmarks finds each target paragraph
 * by its position relative to marker text and passes it to addBookmark, which swaps one run for a
 * bookmarked copy. A missing table, row, cell, paragraph or run ends in an index exception.
 */
package org.braveno.reports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataSource;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.xmlbeans.impl.util.Base64;
import org.braveno.OSBDataSource;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

public class Papyros {

  /**
   * Add Bookmark to XWPFParagraph text
   * @param paragraph the paragraph holding the run
   * @param runIndex index of the run to wrap in the bookmark
   * @param BookmarkName name of the bookmark
   * @param index id of the bookmark
   */
  private static void addBookmark(XWPFParagraph paragraph, int runIndex, String BookmarkName, int index) {
    // Text and properties are read first because this run is removed last; only its first text
    // element is copied.
    XWPFRun oldRun = paragraph.getRuns().get(runIndex); // run skopos
    CTRPr rPr = oldRun.getCTR().getRPr();
    // The start marker, the new run and the end marker share the id; createRun appends, so
    // runIndex still names the original run when removeRun drops it.
    CTBookmark bookmark = paragraph.getCTP().addNewBookmarkStart(); // new bookmark
    bookmark.setName(BookmarkName);
    bookmark.setId(BigInteger.valueOf(index));
    XWPFRun newRun = paragraph.createRun();
    newRun.setText(oldRun.getText(0));          // set copy of text
    newRun.getCTR().addNewRPr().set(rPr.copy());// set copy of RPr
    paragraph.getCTP().addNewBookmarkEnd().setId(BigInteger.valueOf(index));
    paragraph.removeRun(runIndex);
  }


  public static DataSource insertPapyrosBookmarks(String source) throws IOException {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(source.getBytes()));
    XWPFDocument document = new XWPFDocument(inputStream);
    List<XWPFTable> tables = document.getTables();
    XWPFTableCell cell = tables.get(0).getRow(1).getCell(2);
    List<XWPFParagraph> paragraphs = cell.getParagraphs();
    int paraIndex = 0;
    // If no paragraph's full text equals the marker, paraIndex ends at the list size and the get
    // below throws.
    for (int i=0; i<paragraphs.size(); i++) {
      if (paragraphs.get(paraIndex).getText().equals("[ΣΧΕΔΙΟ]")) break;
      paraIndex++;
    }
    // Modifications
    XWPFParagraph sxedio = paragraphs.get(paraIndex);
    addBookmark(sxedio, 0, "FLD81", 101);
    // Offsets are fixed: a marker at index 3 gives paragraphs 5, 6 and 7, each bookmarked on its
    // second run.
    XWPFParagraph hmniaEggrafou = paragraphs.get(paraIndex + 2);
    addBookmark(hmniaEggrafou, 1, "FLD19", 102);
    XWPFParagraph arProtokolo = paragraphs.get(paraIndex + 3);
    addBookmark(arProtokolo, 1, "FLD4", 103);
    XWPFParagraph hmniaProtokolo = paragraphs.get(paraIndex +  4);
    addBookmark(hmniaProtokolo, 1, "FLD5", 104);
    // Signature
    XWPFTable signature = document.getTables().stream()
      .filter(table -> table.getText().contains("ΘΕΣΗ-ΑΚΡΙΒΟΥΣ-ΑΝΤΙΓΡΑΦΟΥ"))
      .collect(Collectors.toList()).get(0);
    // Uses the first table whose text contains the signature marker; ids 101 to 107 stay distinct
    // so each bookmark start pairs with its own end.
    XWPFTableCell copyCell = signature.getRow(1).getCell(1);
    addBookmark(copyCell.getParagraphs().get(0), 0, "FLD79", 105);
    addBookmark(copyCell.getParagraphs().get(2), 0, "FLD59", 106);
    addBookmark(copyCell.getParagraphs().get(3), 0, "FLD36", 107);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    document.write(baos);
    document.close();
    return new OSBDataSource(new ByteArrayInputStream(baos.toByteArray()));
  }
}
