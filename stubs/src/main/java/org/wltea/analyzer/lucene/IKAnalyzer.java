/*
 * Stand-in for org.wltea.analyzer.lucene.IKAnalyzer as built for Lucene 3.6: the class in the served jar
 * com.janeluo:ikanalyzer:2012_u6 is built for Lucene 4 (AbstractMethodError on Lucene 3.6.2). This class shadows it
 * (project classes load first) and hands the segmentation on to IK's own segmenter from that jar
 * (org.wltea.analyzer.core.IKSegmenter, with its dictionaries and IKAnalyzer.cfg.xml).
 */
package org.wltea.analyzer.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.wltea.analyzer.core.IKSegmenter;
import org.wltea.analyzer.core.Lexeme;

/**
 * IK 中文分词器 (Lucene 3.6)
 */
public final class IKAnalyzer extends Analyzer {

    private final boolean useSmart;

    /**
     * 细粒度切分
     */
    public IKAnalyzer() {
        this(false);
    }

    /**
     * @param useSmart true 时智能切分 (最大词长), false 时细粒度切分
     */
    public IKAnalyzer(boolean useSmart) {
        this.useSmart = useSmart;
    }

    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new IKTokenizer36(reader, useSmart);
    }

    /**
     * IK 切分结果的 Lucene 3.6 词元流: 词元文本 (CharTermAttribute)、位置 (OffsetAttribute)、类型 (TypeAttribute)。
     * 构造后即可取词, 不必先 reset()。
     */
    private static final class IKTokenizer36 extends Tokenizer {

        private final IKSegmenter segmenter;

        private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

        private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

        private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);

        private int endPosition;

        IKTokenizer36(Reader in, boolean useSmart) {
            super(in);
            segmenter = new IKSegmenter(in, useSmart);
        }

        @Override
        public boolean incrementToken() throws IOException {
            clearAttributes();
            Lexeme lexeme = segmenter.next();
            if (lexeme == null) {
                return false;
            }
            termAtt.setEmpty().append(lexeme.getLexemeText());
            offsetAtt.setOffset(correctOffset(lexeme.getBeginPosition()), correctOffset(lexeme.getEndPosition()));
            endPosition = lexeme.getEndPosition();
            typeAtt.setType(lexeme.getLexemeTypeString());
            return true;
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            segmenter.reset(input);
            endPosition = 0;
        }

        @Override
        public void reset(Reader in) throws IOException {
            super.reset(in);
            segmenter.reset(in);
            endPosition = 0;
        }

        @Override
        public void end() throws IOException {
            int finalOffset = correctOffset(endPosition);
            offsetAtt.setOffset(finalOffset, finalOffset);
        }
    }
}
