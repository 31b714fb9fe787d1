// The Markdown view of a content shown as a page (template type md): its body as MarkdownView gives it.
org.selveno.modules.llms.render.MarkdownView.render(request, response)
