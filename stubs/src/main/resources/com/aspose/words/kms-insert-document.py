# Stand-in helper for com.aspose.words (Aspose.Words cannot be had): the Document/DocumentBuilder stand-ins run this
# Python-UNO script (Debian's python3-uno) through LibreOffice headless.
#
# Opens --source in Writer, puts each --template (in the given order) before the first content of the source,
# accepts all tracked changes when --accept-revisions is given, and stores the result at --output in the format of
# its extension (or the source's own format). LibreOffice is started here with the profile --profile and ended here.
#
# usage: python3 kms-insert-document.py --soffice soffice --profile file:///tmp/profile --source in.docx
#            --output out.docx [--template t.docx]... [--accept-revisions]

import argparse
import os
import subprocess
import sys
import time
import uuid

import uno
from com.sun.star.beans import PropertyValue
from com.sun.star.connection import NoConnectException
from com.sun.star.text.ControlCharacter import PARAGRAPH_BREAK

# extension -> LibreOffice export filter
FILTERS = {
    '.docx': 'MS Word 2007 XML',
    '.docm': 'MS Word 2007 XML VBA',
    '.dotx': 'MS Word 2007 XML Template',
    '.doc': 'MS Word 97',
    '.dot': 'MS Word 97 Vorlage',
    '.wps': 'MS Word 97',
    '.odt': 'writer8',
    '.ott': 'writer8_template',
    '.rtf': 'Rich Text Format',
    '.txt': 'Text (encoded)',
    '.htm': 'HTML (StarWriter)',
    '.html': 'HTML (StarWriter)',
    '.pdf': 'writer_pdf_Export',
}


def prop(name, value):
    p = PropertyValue()
    p.Name = name
    p.Value = value
    return p


def file_url(path):
    return uno.systemPathToFileUrl(os.path.abspath(path))


def connect(pipe, process, timeout=120):
    local = uno.getComponentContext()
    resolver = local.ServiceManager.createInstanceWithContext('com.sun.star.bridge.UnoUrlResolver', local)
    deadline = time.time() + timeout
    while True:
        try:
            return resolver.resolve('uno:pipe,name=%s;urp;StarOffice.ComponentContext' % pipe)
        except NoConnectException:
            if process.poll() is not None:
                raise RuntimeError('LibreOffice exited with code %s before accepting connections' % process.returncode)
            if time.time() > deadline:
                raise RuntimeError('LibreOffice did not accept connections within %s s' % timeout)
            time.sleep(0.25)


def load(desktop, path):
    doc = desktop.loadComponentFromURL(file_url(path), '_blank', 0, (prop('Hidden', True),))
    if doc is None:
        raise RuntimeError('LibreOffice cannot open %s' % path)
    return doc


def as_odt(desktop, path):
    """The path of the document as ODT: Writer inserts ODT cleanly (Word files gain stray empty paragraphs)."""
    if os.path.splitext(path)[1].lower() == '.odt':
        return path
    odt = path + '.kms.odt'
    doc = load(desktop, path)
    try:
        doc.storeToURL(file_url(odt), (prop('FilterName', 'writer8'), prop('Overwrite', True)))
    finally:
        doc.close(True)
    return odt


def paragraph_before_table(text, table_name):
    previous = None
    elements = text.createEnumeration()
    while elements.hasMoreElements():
        element = elements.nextElement()
        if element.supportsService('com.sun.star.text.TextTable') and element.getName() == table_name:
            return previous
        previous = element
    raise RuntimeError('table %s not found' % table_name)


def insert_templates(doc, templates):
    """Insert the templates (ODT), in order, before the first paragraph or table of the body text."""
    if not templates:
        return
    text = doc.getText()
    elements = text.createEnumeration()
    first = elements.nextElement() if elements.hasMoreElements() else None
    for template in templates:
        if first is None:
            cursor = text.createTextCursorByRange(text.getEnd())
        elif first.supportsService('com.sun.star.text.TextTable'):
            # a new empty paragraph before a leading table
            text.insertTextContentBefore(doc.createInstance('com.sun.star.text.Paragraph'), first)
            cursor = text.createTextCursorByRange(paragraph_before_table(text, first.getName()).getStart())
        else:
            # split off a new empty paragraph before the source's first paragraph
            cursor = text.createTextCursorByRange(first.getStart())
            text.insertControlCharacter(cursor, PARAGRAPH_BREAK, False)
            cursor = text.createTextCursorByRange(first.getStart())
            cursor.goLeft(1, False)
        # the template's last paragraph goes into the new empty paragraph
        cursor.insertDocumentFromURL(file_url(template), ())


def accept_all_revisions(ctx, doc):
    dispatcher = ctx.ServiceManager.createInstanceWithContext('com.sun.star.frame.DispatchHelper', ctx)
    frame = doc.getCurrentController().getFrame()
    dispatcher.executeDispatch(frame, '.uno:AcceptAllTrackedChanges', '', 0, ())
    redlines = doc.getRedlines()
    remaining = redlines.getCount() if redlines is not None else 0
    if remaining:
        raise RuntimeError('%d tracked changes could not be accepted' % remaining)


def store(doc, output, source):
    ext = os.path.splitext(output)[1].lower()
    filter_name = FILTERS.get(ext)
    if filter_name is None:
        for arg in doc.getArgs():
            if arg.Name == 'FilterName':
                filter_name = arg.Value
    props = [prop('Overwrite', True)]
    if filter_name:
        props.append(prop('FilterName', filter_name))
    if ext == '.txt':
        props.append(prop('FilterOptions', 'UTF8,LF'))
    doc.storeToURL(file_url(output), tuple(props))


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--soffice', required=True)
    parser.add_argument('--profile', required=True)
    parser.add_argument('--source', required=True)
    parser.add_argument('--output', required=True)
    parser.add_argument('--template', action='append', default=[])
    parser.add_argument('--accept-revisions', action='store_true')
    args = parser.parse_args()

    pipe = 'kms_' + uuid.uuid4().hex
    process = subprocess.Popen(
        [args.soffice, '-env:UserInstallation=' + args.profile, '--headless', '--invisible', '--norestore',
         '--nologo', '--nodefault', '--nolockcheck',
         '--accept=pipe,name=%s;urp;StarOffice.ComponentContext' % pipe],
        stdin=subprocess.DEVNULL)
    desktop = None
    try:
        ctx = connect(pipe, process)
        desktop = ctx.ServiceManager.createInstanceWithContext('com.sun.star.frame.Desktop', ctx)
        doc = load(desktop, args.source)
        try:
            if not doc.supportsService('com.sun.star.text.TextDocument'):
                raise RuntimeError('%s is not a text document' % args.source)
            # DocumentBuilder edits are not tracked changes
            record = doc.getPropertyValue('RecordChanges')
            doc.setPropertyValue('RecordChanges', False)
            insert_templates(doc, [as_odt(desktop, t) for t in args.template])
            if args.accept_revisions:
                accept_all_revisions(ctx, doc)
            else:
                doc.setPropertyValue('RecordChanges', record)
            store(doc, args.output, args.source)
        finally:
            doc.close(True)
    finally:
        try:
            if desktop is not None:
                desktop.terminate()
        except Exception:
            pass
        try:
            process.wait(timeout=30)
        except subprocess.TimeoutExpired:
            process.kill()
            process.wait()


if __name__ == '__main__':
    try:
        main()
    except Exception as e:
        sys.stderr.write('kms-insert-document: %s: %s\n' % (type(e).__name__, e))
        sys.exit(1)
