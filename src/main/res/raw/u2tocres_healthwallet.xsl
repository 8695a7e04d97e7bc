<?xml version="1.0" encoding="UTF-8"?>
<!--
    DocTocActivity: turns the conversation XML
    <TocList><Toc DateSeparator="1|0"><WriteDate/><MsgForeignId/><IsMyMessage/><CType/><Contents/></Toc></TocList>
    into the chat page. The page calls the app through the "HealthWallet" JavaScript bridge:
    StartActivity(type, value) for result / checkup / telomere messages (value = MsgForeignId) and
    ShowImage(type, id, value) for photos (value = Contents, the file:// path).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="no"/>

    <xsl:template match="/">
        <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no"/>
                <style type="text/css">
                    body { margin: 0; padding: 8px; background: #F4F5F7; font-family: sans-serif; font-size: 15px; color: #333333; }
                    .date { text-align: center; margin: 12px 0; }
                    .date span { display: inline-block; padding: 2px 12px; border-radius: 10px; background: #DDDDDD; color: #666666; font-size: 12px; }
                    .row { margin: 6px 0; overflow: hidden; }
                    .bubble { display: inline-block; max-width: 72%; padding: 8px 12px; border-radius: 12px; word-wrap: break-word; }
                    .theirs .bubble { float: left; background: #FFFFFF; }
                    .mine .bubble { float: right; background: #00A99D; color: #FFFFFF; }
                    .time { font-size: 11px; color: #888888; margin: 0 6px; padding-top: 4px; }
                    .theirs .time { float: left; }
                    .mine .time { float: right; }
                    .text { white-space: pre-wrap; }
                    .link { margin-top: 8px; padding: 6px; text-align: center; border-radius: 6px; background: #EEEEEE; color: #00695C; font-weight: bold; }
                    .photo { max-width: 100%; min-width: 80px; min-height: 60px; background: #DDDDDD; }
                </style>
                <script type="text/javascript">
                    function startActivity(el) {
                        if (window.HealthWallet) {
                            HealthWallet.StartActivity(el.getAttribute('data-type'), el.getAttribute('data-value'));
                        }
                    }
                    function showImage(el) {
                        if (window.HealthWallet) {
                            HealthWallet.ShowImage(el.getAttribute('data-type'), el.getAttribute('data-id'), el.getAttribute('data-value'));
                        }
                    }
                </script>
            </head>
            <body>
                <xsl:apply-templates select="TocList/Toc"/>
            </body>
        </html>
    </xsl:template>

    <!-- date separator before the first message of each day -->
    <xsl:template match="Toc[@DateSeparator='1']">
        <div class="date"><span><xsl:value-of select="WriteDate"/></span></div>
    </xsl:template>

    <!-- one message -->
    <xsl:template match="Toc">
        <xsl:variable name="type" select="normalize-space(CType)"/>
        <xsl:variable name="side">
            <xsl:choose>
                <xsl:when test="normalize-space(IsMyMessage) = '1'">mine</xsl:when>
                <xsl:otherwise>theirs</xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <div class="row {$side}">
            <div class="bubble">
                <xsl:choose>
                    <xsl:when test="starts-with($type, 'I')">
                        <img class="photo" src="{Contents}" alt="&#xC0AC;&#xC9C4;"
                             data-type="{$type}" data-id="{MsgForeignId}" data-value="{Contents}"
                             onclick="showImage(this)"/>
                    </xsl:when>
                    <xsl:otherwise>
                        <div class="text"><xsl:value-of select="Contents"/></div>
                        <!-- plain text is "T"; result (R1), checkup (T02..T08) and telomere (E01) messages open a screen -->
                        <xsl:if test="$type = 'R1' or $type = 'E01' or (starts-with($type, 'T') and string-length($type) &gt; 1)">
                            <div class="link" data-type="{$type}" data-value="{normalize-space(MsgForeignId)}"
                                 onclick="startActivity(this)">&#xC790;&#xC138;&#xD788; &#xBCF4;&#xAE30;</div>
                        </xsl:if>
                    </xsl:otherwise>
                </xsl:choose>
            </div>
            <div class="time"><xsl:value-of select="WriteDate"/></div>
        </div>
    </xsl:template>
</xsl:stylesheet>
