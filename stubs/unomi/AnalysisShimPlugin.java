// Stand-in for the analysis-common module of Elasticsearch 7.17, which is not published: registers the keyword tokenizer
// and the lowercase/asciifolding filters that the context server's "folding" analyzer needs. Built by ./contextserver setup.
package shim;

import java.util.Map;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.elasticsearch.index.analysis.AbstractTokenFilterFactory;
import org.elasticsearch.index.analysis.TokenFilterFactory;
import org.elasticsearch.index.analysis.TokenizerFactory;
import org.elasticsearch.indices.analysis.AnalysisModule.AnalysisProvider;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

/** Registers the three analysis components Unomi's "folding" analyzer needs (they live in the analysis-common module, absent from integ-test-zip). */
public class AnalysisShimPlugin extends Plugin implements AnalysisPlugin {
    @Override
    public Map<String, AnalysisProvider<TokenizerFactory>> getTokenizers() {
        return Map.of("keyword", (indexSettings, env, name, settings) -> new TokenizerFactory() {
            public String name() { return name; }
            public Tokenizer create() { return new KeywordTokenizer(); }
        });
    }

    @Override
    public Map<String, AnalysisProvider<TokenFilterFactory>> getTokenFilters() {
        return Map.of(
            "lowercase", (is, env, name, s) -> new AbstractTokenFilterFactory(is, name, s) {
                public TokenStream create(TokenStream ts) { return new LowerCaseFilter(ts); }
            },
            "asciifolding", (is, env, name, s) -> new AbstractTokenFilterFactory(is, name, s) {
                public TokenStream create(TokenStream ts) { return new ASCIIFoldingFilter(ts); }
            });
    }
}
